/*
 * Drives the city and venue event screens under Robolectric against the servers started before
 * each test. It reads their lists through the event fragment's endless adapter and checks
 * favourites through the content provider. The city test shows the whole list first, narrows it to
 * one day with the date picker, then stars and unstars the city. It checks the stored row, the
 * started tour service and the star on a second activity for the same city. The venue test does
 * the same for a venue, checks the stored columns, and then pulls a second page by rendering the
 * loading row.
 */
package fm.gigbeat.android.ui;

import static fm.gigbeat.android.ui.LocationActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.R;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.service.ArtistTourService;
import fm.gigbeat.android.songkick.Metro;
import fm.gigbeat.android.songkick.Venue;
import fm.gigbeat.android.ui.widget.EndlessEventAdapter;
import fm.gigbeat.android.ui.widget.EventAdapter;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServers;

@RunWith(GigbeatTestRunner.class)
public class MetroEventListActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test method, so each test starts with the servers up.
     */
    @Before
    public void startServers() {
        StandInServers.start();
    }

    /**
     * Unwraps two adapters. The list's own adapter is an EndlessEventAdapter, and the EventAdapter
     * inside it holds only the loaded events, so counts and positions here leave out the loading
     * row. The lookup uses R.id.venue_events_fragment for city and venue screens alike, and either
     * cast throws if the list holds another adapter type.
     */
    private static EventAdapter events(BaseActivity activity) {
        ListView list = ((EventListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.venue_events_fragment)).getListView();
        return (EventAdapter) ((EndlessEventAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /**
     * where must hold exactly one ? placeholder, because id is passed as the only selection
     * argument. The cursor is closed before returning, since this helper is called over and over
     * inside waitFor conditions.
     */
    private int rows(Uri table, String where, String id) {
        Cursor c = app.getContentResolver().query(table, null, where, new String[] { id }, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void aCityListsItsEventsOneDayOnRequestAndItsStarKeepsTheCity() throws Exception {
        // Metro id 501 is the value later matched in the favourite-cities table.
        Metro london = new Metro();
        london.setDisplayName("London");
        london.setCountry("UK");
        london.setMetroId("501");
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // header is set and loading has begun when get() returns.
        MetroEventListActivity activity = Robolectric.buildActivity(MetroEventListActivity.class,
                new Intent(app, MetroEventListActivity.class).putExtra("metro", london)).setup().get();
        assertEquals("London", ((TextView) activity.findViewById(R.id.line_one_view)).getText().toString());
        // Only a lower bound is needed here, since the check that follows reads just position 0.
        waitFor(() -> events(activity).getCount() >= 3);
        assertEquals("7002", events(activity).getItem(0).getId());

        // The date menu asks for a day; the list then holds that day's events only.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_date));
        // Idling the main looper lets the pending fragment transaction commit, so the date-picker
        // fragment can then be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ((DatePickerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("date-picker")).getDialog();
        Calendar day = Calendar.getInstance();
        // Today's date plus two days, from the clock at run time. For example, on the 30th of a
        // 31-day month this gives the 1st of the next month, because Calendar.add rolls the month
        // and year over.
        day.add(Calendar.DAY_OF_MONTH, 2);
        // Calendar.MONTH is zero-based, and updateDate also takes a zero-based month, so the value
        // passes through unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> events(activity).getCount() == 1);
        assertEquals("7003", events(activity).getItem(0).getId());

        // The star stores the city and restarts the tour scan; again, it removes the city.
        activity.findViewById(R.id.fav_indicator_view).performClick();
        // Waiting for exactly 1 also checks that the star stored no duplicate row for the city.
        waitFor(() -> rows(GigbeatContract.FavoriteCities.CONTENT_URI, "metro_id=?", "501") == 1);
        // getNextStartedService takes the oldest recorded service start off the queue, so the tour
        // service must be the first one the app started.
        assertEquals(ArtistTourService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.findViewById(R.id.fav_indicator_view).isSelected());
        // A new activity has none of the first one's view state, so its selected star must come
        // from the stored favourite.
        MetroEventListActivity again = Robolectric.buildActivity(MetroEventListActivity.class,
                new Intent(app, MetroEventListActivity.class).putExtra("metro", london)).setup().get();
        assertTrue(again.findViewById(R.id.fav_indicator_view).isSelected());
        // A click on a selected star deletes the row, and the count goes back to zero.
        again.findViewById(R.id.fav_indicator_view).performClick();
        waitFor(() -> rows(GigbeatContract.FavoriteCities.CONTENT_URI, "metro_id=?", "501") == 0);
        assertFalse(again.findViewById(R.id.fav_indicator_view).isSelected());
    }

    @Test
    public void aVenueListsItsEventsAndItsStarKeepsTheVenue() throws Exception {
        Venue brixton = new Venue();
        brixton.setDisplayName("O2 Academy Brixton");
        brixton.setCity("London, UK");
        brixton.setVenueId("601");
        brixton.setMetroId("501");
        VenueEventListActivity activity = Robolectric.buildActivity(VenueEventListActivity.class,
                new Intent(app, VenueEventListActivity.class).putExtra("venue", brixton)).setup().get();
        assertEquals("O2 Academy Brixton", ((TextView) activity.findViewById(R.id.venue_name_view)).getText().toString());
        // An exact count, unlike the city list, so extra or missing events for venue 601 fail
        // here.
        waitFor(() -> events(activity).getCount() == 2);
        assertEquals("7012", events(activity).getItem(1).getId());

        activity.findViewById(R.id.fav_indicator_view).performClick();
        waitFor(() -> rows(GigbeatContract.FavoriteVenues.CONTENT_URI, "venue_id=?", "601") == 1);
        // With no selection this reads the first row of the whole table, which is venue 601 only
        // while it is the sole favourite venue. Indexes 0 to 2 follow the projection order.
        Cursor c = app.getContentResolver().query(GigbeatContract.FavoriteVenues.CONTENT_URI,
                new String[] { "display_name", "city", "metro_id" }, null, null, null);
        c.moveToFirst();
        assertEquals("O2 Academy Brixton", c.getString(0));
        assertEquals("London, UK", c.getString(1));
        assertEquals("501", c.getString(2));
        c.close();
        VenueEventListActivity again = Robolectric.buildActivity(VenueEventListActivity.class,
                new Intent(app, VenueEventListActivity.class).putExtra("venue", brixton)).setup().get();
        assertTrue(again.findViewById(R.id.fav_indicator_view).isSelected());
        again.findViewById(R.id.fav_indicator_view).performClick();
        waitFor(() -> rows(GigbeatContract.FavoriteVenues.CONTENT_URI, "venue_id=?", "601") == 0);

        // A venue with more events than a page lists them all.
        Venue terminal5 = new Venue();
        terminal5.setDisplayName("Terminal 5");
        terminal5.setVenueId("605");
        VenueEventListActivity more = Robolectric.buildActivity(VenueEventListActivity.class,
                new Intent(app, VenueEventListActivity.class).putExtra("venue", terminal5)).setup().get();
        waitFor(() -> events(more).getCount() >= 5);
        // The loading row below the first page asks for the next, as scrolling to it does.
        ListView list = ((EventListFragment) more.getSupportFragmentManager().findFragmentById(R.id.venue_events_fragment)).getListView();
        // The position is the last one of the outer endless adapter, not of the wrapped
        // EventAdapter, so it is the loading row. A null convertView forces that row to be built
        // fresh.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        // Six is the five or more events of the first page plus those the second request appends.
        waitFor(() -> events(more).getCount() == 6);
    }
}
