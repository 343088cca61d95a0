/*
 * Opens the venue map screen for an event id and a city. Once the venue loads, it checks the three
 * header lines, the map centre, the zoom, the single pin and the directions intent from the
 * location menu. The open, text and waitFor helpers are shared with the event detail test. Two
 * failing cases, a venue Foursquare does not know and no network, must each show an alert whose
 * neutral button closes the screen.
 */
package fm.gigbeat.android.ui;

import static fm.gigbeat.android.ui.EventDetailActivityTest.open;
import static fm.gigbeat.android.ui.EventDetailActivityTest.text;
import static fm.gigbeat.android.ui.EventDetailActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.android.maps.MapView;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.R;
import fm.gigbeat.android.ui.widget.VenueOverlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StandInServers;

@RunWith(GigbeatTestRunner.class)
public class VenueMapActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandInServers.start();
    }

    private VenueMapActivity map(String songkickEventId) {
        // Every map is opened with city London, which is what the third header line shows in both
        // pinned-venue tests.
        return open(VenueMapActivity.class, new Intent(app, VenueMapActivity.class)
                .putExtra("id", songkickEventId).putExtra("city", "London"));
    }

    /** Waits for the alert with this message, taps OK and checks that the screen closes. */
    private static void okCloses(VenueMapActivity activity, String message) throws InterruptedException {
        // The latest dialog is fetched again on each check, since a newer alert can replace an
        // earlier one. String.valueOf turns a null message into text instead of throwing.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling lets the button's dismissal and the finish call run before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void venueIsPinnedOnTheMapAndGivesDirections() throws InterruptedException {
        // Songkick event 7002 is at O2 Academy Brixton, which Foursquare knows.
        VenueMapActivity activity = map("7002");
        waitFor(() -> "O2 Academy Brixton".equals(text(activity, R.id.header_line_one)));
        assertEquals("211 Stockwell Rd", text(activity, R.id.header_line_two));
        assertEquals("London", text(activity, R.id.header_line_three));

        MapView map = (MapView) activity.findViewById(R.id.venue_map_view);
        // MapView coordinates are microdegrees, so 51.4653 becomes about 51,465,300. The expected
        // value uses the same multiply and int cast, which truncates toward zero, also for the
        // negative longitude.
        assertEquals((int) (51.4653 * 1E6), map.getMapCenter().getLatitudeE6());
        assertEquals((int) (-0.1149 * 1E6), map.getMapCenter().getLongitudeE6());
        assertEquals(16, map.getZoomLevel());
        // The first overlay must hold exactly one item, the venue's pin.
        assertEquals(1, ((VenueOverlay) map.getOverlays().get(0)).size());

        // The handler is called directly with a RoboMenuItem that carries only the id, so no menu
        // needs inflating.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_location));
        assertEquals("http://maps.google.com/maps?daddr=51.4653,-0.1149",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aVenueWithoutAnAddressIsPinnedAllTheSame() throws InterruptedException {
        // Songkick event 7005 is at Columbiahalle, whose address Foursquare does not know.
        VenueMapActivity activity = map("7005");
        waitFor(() -> "Columbiahalle".equals(text(activity, R.id.header_line_one)));
        assertEquals("London", text(activity, R.id.header_line_three));
        // The centre comes from coordinates alone, so a missing address does not stop the pin.
        assertEquals((int) (52.4836 * 1E6), ((MapView) activity.findViewById(R.id.venue_map_view)).getMapCenter().getLatitudeE6());
    }

    @Test
    public void venueFoursquareDoesNotKnowShowsTheErrorAndCloses() throws InterruptedException {
        okCloses(map("7012"), app.getString(R.string.error_loading_venue));
    }

    @Test
    public void withoutNetworkTheMapSaysSoAndCloses() throws InterruptedException {
        // A null active NetworkInfo reads as offline to code that asks the ConnectivityManager.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        okCloses(map("7002"), app.getString(R.string.no_network_message));
    }
}
