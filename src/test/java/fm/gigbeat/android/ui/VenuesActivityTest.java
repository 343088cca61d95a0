/*
 * Exercises the place search screen, where typed text or the location menu starts a search service
 * whose answer fills the venues list. Under Robolectric a started service is only recorded.
 * runSearch takes the recorded intent, runs the IntentService on it on the test thread and idles
 * the main looper so the answer reaches the screen. The tests check the subtitle, the dialog shown
 * during the search, the rows and the event screen a row opens. Offline, they check the no-network
 * dialog and that no service starts.
 */
package fm.gigbeat.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.R;
import fm.gigbeat.android.service.LocationSearchService;
import fm.gigbeat.android.songkick.Metro;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.device.Device;
import stubs.server.StandInServers;

@RunWith(GigbeatTestRunner.class)
public class VenuesActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServers() {
        StandInServers.start();
    }

    /** Runs the search service the screen started, as the phone would, and hands its answer back. */
    private Intent runSearch() {
        // Takes the oldest recorded service start; if nothing was started this is null and the
        // next line fails.
        Intent search = shadowOf(app).getNextStartedService();
        assertEquals(LocationSearchService.class.getName(), search.getComponent().getClassName());
        // handleIntent calls onHandleIntent on the test thread, so the search has finished when
        // this returns.
        Robolectric.buildIntentService(LocationSearchService.class, search).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return search;
    }

    private static Metro row(VenuesActivity activity, int position) {
        ListView list = ((VenuesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.venues_fragment)).getListView();
        // Rows are Metro objects, read straight from the list's adapter at the given position.
        return (Metro) list.getAdapter().getItem(position);
    }

    @Test
    public void placesFoundByNameOrByTheLastLocationOpenTheirEvents() {
        VenuesActivity activity = Robolectric.buildActivity(VenuesActivity.class).setup().get();
        EditText entry = (EditText) activity.findViewById(R.id.location_search_entry);
        entry.setText("Berlin");
        // Called directly with the entry view, instead of through a key or button event.
        activity.onSearchLocation(entry);
        assertEquals("Results for Berlin", ((TextView) activity.findViewById(R.id.venue_subtitle)).getText().toString());
        assertEquals("", entry.getText().toString());
        // The dialog must be showing before runSearch and gone after it, so it spans exactly the
        // search.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Berlin", runSearch().getStringExtra(LocationSearchService.EXTRA_SEARCH_QUERY));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Berlin", row(activity, 0).getDisplayName());

        ListView list = ((VenuesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.venues_fragment)).getListView();
        // Row 0 of the Berlin results is expected to open the event list for metro id 503.
        list.performItemClick(null, 0, 0);
        Intent events = shadowOf(activity).getNextStartedActivity();
        assertEquals(MetroEventListActivity.class.getName(), events.getComponent().getClassName());
        assertEquals("503", ((Metro) events.getParcelableExtra("metro")).getMetroId());

        // Device.install() runs before the location menu is clicked; the resulting search must be
        // of the geo type and carry no query check.
        Device.install();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_location));
        assertEquals(activity.getString(R.string.search_results_based_on_location),
                ((TextView) activity.findViewById(R.id.venue_subtitle)).getText().toString());
        assertEquals(LocationSearchService.TYPE_SEARCH_GEO, runSearch().getIntExtra(LocationSearchService.EXTRA_SEARCH_TYPE, 0));
        assertEquals("London", row(activity, 0).getDisplayName());
    }

    @Test
    public void offlineASearchShowsTheNoNetworkDialog() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        VenuesActivity activity = Robolectric.buildActivity(VenuesActivity.class).setup().get();
        EditText entry = (EditText) activity.findViewById(R.id.location_search_entry);
        entry.setText("Berlin");
        activity.onSearchLocation(entry);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.no_network_title), shadowOf((AlertDialog) dialog).getTitle().toString());
        // Null means no service start was recorded, so the offline search never reached the
        // service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
