package fm.gigbeat.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.R;
import fm.gigbeat.android.service.ScanService;
import fm.gigbeat.android.util.EulaHelper;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.device.Device;
import stubs.server.StandInServers;

/** The library scan: the wizard starts ScanService, which asks the Songkick stand-in about each artist. */
@RunWith(GigbeatTestRunner.class)
public class WizardActivityTest {

    /**
     * The shadow of this application queues every service start and stop, which the tests read
     * back one at a time.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Both calls come before any activity is built, so the wizard and the service it starts
        // find the servers and the device data already in place.
        StandInServers.start();
        Device.install();
    }

    /** Opens the wizard and runs the scan it starts, as the phone would. */
    private ActivityController<WizardActivity> scan() {
        // setup() takes the wizard through create, start and resume, and by then it is expected to
        // have asked for ScanService.
        ActivityController<WizardActivity> wizard = Robolectric.buildActivity(WizardActivity.class).setup();
        // This takes the first queued start; a missing start gives null here and the next line
        // then throws.
        Intent scan = shadowOf(app).getNextStartedService();
        assertEquals(ScanService.class.getName(), scan.getComponent().getClassName());
        // Runs the service's onHandleIntent synchronously on this thread, so the scan has finished
        // when this returns.
        Robolectric.buildIntentService(ScanService.class, scan).create().handleIntent();
        // Anything the service posted to the main looper runs only when it is idled, so the views
        // are read after this step.
        shadowOf(Looper.getMainLooper()).idle();
        return wizard;
    }

    private static String text(WizardActivity wizard, int id) {
        // The id must name a TextView, or the cast throws.
        return ((TextView) wizard.findViewById(id)).getText().toString();
    }

    @Test
    public void scanMatchesTheLibraryOnSongkickAndContinuesToTheSelection() throws Exception {
        ActivityController<WizardActivity> controller = scan();
        WizardActivity wizard = controller.get();

        // The count shows the library's eight artists; "<unknown>" is skipped and the garage band is
        // not on Songkick, so six go on to the selection.
        assertEquals("100%", text(wizard, R.id.artist_scan_percent_view));
        assertEquals("8", text(wizard, R.id.artist_count_view));
        assertEquals(app.getString(R.string.btn_continue), text(wizard, R.id.scanning_bottom_button));
        wizard.findViewById(R.id.scanning_bottom_button).performClick();

        // The click is expected to start the selection screen; the shadow keeps that intent
        // instead of launching the activity.
        Intent selection = shadowOf(wizard).getNextStartedActivity();
        assertEquals(ArtistSelectionActivity.class.getName(), selection.getComponent().getClassName());
        assertEquals(ArtistSelectionFragment.SERVICE_LOCAL, selection.getIntExtra("cloudService", 0));
        // The artists arrive as one JSON array string; index 5 is the last of the six.
        JSONArray artists = new JSONArray(selection.getStringExtra("artists"));
        assertEquals(6, artists.length());
        assertEquals("Radiohead", artists.getJSONObject(0).getString("name"));
        assertEquals("Beach House", artists.getJSONObject(5).getString("name"));

        // Coming back from the selection closes the wizard.
        controller.pause().resume();
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void songkickRefusingEverySearchShowsNoArtists() {
        // The old value is kept so that the finally block can put it back whether or not scan()
        // throws, and later tests in the same JVM see the usual key.
        String key = System.getProperty("gigbeat.key.songkick");
        System.setProperty("gigbeat.key.songkick", "not-the-key");
        WizardActivity wizard;
        try {
            // scan() still has to find ScanService started and run it; only the answers from the
            // servers differ.
            wizard = scan().get();
        } finally {
            System.setProperty("gigbeat.key.songkick", key);
        }

        // With no artist found, the count is 0 and the header, summary and button switch to the
        // no-artist strings; the button then closes the wizard instead of moving on.
        assertEquals("0", text(wizard, R.id.artist_count_view));
        assertEquals(app.getString(R.string.no_artist_header), text(wizard, R.id.scan_artist_header));
        assertEquals(app.getString(R.string.no_artist_message), text(wizard, R.id.scan_artist_summary));
        assertEquals(app.getString(R.string.no_artist_bottom_button), text(wizard, R.id.scanning_bottom_button));
        wizard.findViewById(R.id.scanning_bottom_button).performClick();
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void theButtonAbortsARunningScanAndCountsItDone() {
        // scan() is not used here, so the started service never runs and the scan is still in
        // progress when the button is clicked.
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        wizard.findViewById(R.id.scanning_bottom_button).performClick();

        assertTrue(wizard.isFinishing());
        // Stopping early still marks the scan as complete.
        assertTrue(EulaHelper.isScanComplete(app));
        assertEquals(ScanService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Back does the same.
        WizardActivity back = Robolectric.buildActivity(WizardActivity.class).setup().get();
        // A second wizard is built because the first one's stop was already taken from the queue
        // above; this reads the stop that Back caused.
        back.onBackPressed();
        assertEquals(ScanService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
