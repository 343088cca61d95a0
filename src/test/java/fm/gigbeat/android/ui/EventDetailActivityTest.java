/*
 * Tests the event detail screen, the events pager and the tablet event pane through Robolectric,
 * and holds the static helpers that the check-in and favorites tests import. open builds an
 * activity through setup and then idles the main looper. waitFor polls a condition while idling,
 * for results produced off the main thread. star selects the menu item and waits on the
 * FavoriteEvents row count. count reads a cursor and closes it, and cursorLeftOpenIn searches
 * Robolectric's CloseGuard errors. The tests insert into and query the app's content provider
 * directly, to check what the screens store and list.
 */
package fm.gigbeat.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.LaunchApp;
import fm.gigbeat.android.R;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.songkick.Event;
import fm.gigbeat.android.songkick.Venue;
import fm.gigbeat.android.ui.tablet.EventPaneActivity;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.StandInServers;

/**
 * Each test starts the servers before it opens any screen.
 */
@RunWith(GigbeatTestRunner.class)
public class EventDetailActivityTest {

    /**
     * The instance field serves the tests. The static helpers take the Application from
     * RuntimeEnvironment instead, since they run without an instance.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandInServers.start();
    }

    /**
     * Each round checks the condition, idles the main looper and sleeps 20 ms, for at most 500
     * rounds, about 10 seconds in all. The sleep gives background threads time to work, and the
     * idle runs what they posted to the main thread.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is checked once more, so the test fails here when time runs out and never
        // goes on to assert against views that have not loaded.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The id must name a TextView in the activity's layout. Any other view fails the cast, and a
     * missing id fails with a null view.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * setup takes the activity through create, start, post-create, resume and becoming visible.
     * The extra idle runs whatever those steps posted to the main looper before the activity is
     * returned.
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * This overload is for the detail screen and passes the event as the "event" extra.
     */
    static EventDetailActivity open(Event event) {
        return open(EventDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EventDetailActivity.class).putExtra("event", event));
    }

    /** The screen's options menu, as the action bar has it built. */
    static Menu menu(Activity activity) {
        // The RoboMenu is filled by the activity's own onCreateOptionsMenu, so tests can find
        // items by id and pass them to onOptionsItemSelected.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Taps the star and waits for the starred events to hold `count` rows of the event. */
    static void star(EventDetailActivity activity, Menu menu, int count) throws InterruptedException {
        // The star toggles the event. A count of 1 waits for the row to be added, and 0 waits for
        // it to be removed. The wait is on the row count because the write is not finished when
        // the call returns.
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_event_starred));
        waitFor(() -> count(starred(activity.getEvent().getId())) == count);
    }

    /**
     * event_id is bound as a parameter, and the caller owns the returned cursor.
     */
    static Cursor starred(String eventId) {
        return RuntimeEnvironment.getApplication().getContentResolver().query(GigbeatContract.FavoriteEvents.CONTENT_URI,
                null, "event_id = ?", new String[] {eventId}, null);
    }

    /**
     * The cursor is closed before returning, so callers can pass a fresh query straight in without
     * leaving it open.
     */
    static int count(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** Whether a cursor opened in the named source file is still open (Robolectric keeps its CloseGuard). */
    static boolean cursorLeftOpenIn(String file) {
        // String.valueOf handles errors that have no message. A match needs both the Cursor.close
        // text and a stack frame from the file, for example "(EventDetailActivity.java:".
        return ShadowCloseGuard.getErrors().stream().anyMatch(e -> String.valueOf(e.getMessage()).contains("Cursor.close")
                && Arrays.toString(e.getStackTrace()).contains("(" + file + ".java:"));
    }

    @Test
    public void eventShowsItsPerformersAndVenueAndTheStarStoresIt() throws Exception {
        // Today at O2 Academy Brixton: Radiohead with Caribou.
        Event event = LaunchApp.songkickEvent("7002");
        EventDetailActivity activity = open(event);

        assertEquals("Radiohead", text(activity, R.id.event_artist_headliner_name));
        assertEquals("Caribou", text(activity, R.id.event_artist_support_name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.have_fun_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.event_see_more_container).getVisibility());
        assertEquals("O2 Academy Brixton", text(activity, R.id.venue_name_view));
        // The event is today, and check-in is enabled for it.
        assertTrue(activity.findViewById(R.id.event_checkin).isEnabled());

        // Starring stores the event with its venue and its performers as JSON text columns.
        star(activity, menu(activity), 1);
        Cursor row = starred("7002");
        row.moveToFirst();
        assertEquals(event.getDisplayName(), row.getString(row.getColumnIndex("display_name")));
        // event_date holds the event date in epoch milliseconds, the same value that getTime
        // returns.
        assertEquals(event.getDate().getTime(), row.getLong(row.getColumnIndex("event_date")));
        JSONObject venue = new JSONObject(row.getString(row.getColumnIndex("venue")));
        assertEquals("601", venue.getString("venue_id"));
        assertEquals("London, UK", venue.getString("city"));
        JSONArray performers = new JSONArray(row.getString(row.getColumnIndex("performers")));
        assertEquals(2, performers.length());
        assertEquals("Caribou", performers.getJSONObject(1).getString("display_name"));
        // The second performer is stored with billing_index 2.
        assertEquals(2, performers.getJSONObject(1).getInt("billing_index"));
        // Starring must not leave any cursor open that was created in the detail screen's source
        // file.
        assertFalse(cursorLeftOpenIn("EventDetailActivity"));
    }

    @Test
    public void withoutAnEventTheMenuIsBuiltAndItsItemsDoNothing() {
        // The screen opens with no event extra at all. Its menu is still built, and selecting the
        // items must start nothing.
        EventDetailActivity activity = open(EventDetailActivity.class, new Intent(app, EventDetailActivity.class));
        Menu menu = menu(activity);
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_share));
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_event_starred));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anEventAlreadyStarredShowsTheStarOnAndTheStarRemovesIt() throws Exception {
        Event event = LaunchApp.songkickEvent("7003");
        EventDetailActivity activity = open(event);
        // The event is starred first, so a new screen of the same event has to read the starred
        // state back from storage.
        star(activity, menu(activity), 1);

        EventDetailActivity again = open(event);
        Menu menu = menu(again);
        // The icon's source resource shows the star state: ic_title_star_active while a row
        // exists.
        assertEquals(R.drawable.ic_title_star_active,
                shadowOf(menu.findItem(R.id.menu_event_starred).getIcon()).getCreatedFromResId());
        // A second selection with a count of 0 removes the row and turns the icon back to
        // inactive.
        star(again, menu, 0);
        assertEquals(R.drawable.ic_title_star_inactive,
                shadowOf(menu.findItem(R.id.menu_event_starred).getIcon()).getCreatedFromResId());
    }

    @Test
    public void festivalLinksToItsPerformersVenueTicketsCalendarAndShare() throws Exception {
        // Primavera Sound in 60 days: four performers, so two more than shown.
        Event event = LaunchApp.songkickEvent("7007");
        EventDetailActivity activity = open(event);

        // The count view holds only the number, and the words sit in a view of their own.
        assertEquals("2", text(activity, R.id.event_artists_count_view));
        assertEquals("more artists", text(activity, R.id.event_artists_more_view));
        // The event is not today, so check-in is disabled.
        assertFalse(activity.findViewById(R.id.event_checkin).isEnabled());

        activity.findViewById(R.id.event_artist_headliner).performClick();
        Intent artist = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArtistDetailActivity.class.getName(), artist.getComponent().getClassName());
        assertEquals("1001", ((Artist) artist.getParcelableExtra("artist")).getId());

        activity.findViewById(R.id.venue_item).performClick();
        Intent venue = shadowOf(activity).getNextStartedActivity();
        assertEquals(VenueEventListActivity.class.getName(), venue.getComponent().getClassName());
        assertEquals("608", ((Venue) venue.getParcelableExtra("venue")).getVenueId());

        activity.findViewById(R.id.event_get_tickets).performClick();
        // The ticket button starts an intent whose data is the event's URI.
        assertEquals(event.getUri(), shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.btn_calendar_add).performClick();
        Intent calendar = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        // The calendar intent carries the event start as beginTime in milliseconds. 0 is only the
        // default that getLongExtra returns when the extra is missing.
        assertEquals(event.getDate().getTime(), calendar.getLongExtra("beginTime", 0));

        shadowOf(activity).clickMenuItem(R.id.menu_share);
        // Share goes through a chooser. Its EXTRA_INTENT holds the sending intent, with the
        // event's URI as the text.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(event.getUri(), share.getStringExtra(Intent.EXTRA_TEXT));

        // See all: every performer, each opening its artist.
        activity.findViewById(R.id.event_see_more_container).performClick();
        Intent all = shadowOf(activity).getNextStartedActivity();
        assertEquals(PerformersActivity.class.getName(), all.getComponent().getClassName());
        PerformersActivity performers = open(PerformersActivity.class, all);
        assertEquals("4 Artists", performers.getActionBar().getTitle().toString());
        ListView list = (ListView) performers.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        // Of the four performers, position 1 is the second, and it opens artist 1005.
        list.performItemClick(null, 1, 1);
        assertEquals("1005", ((Artist) shadowOf(performers).getNextStartedActivity().getParcelableExtra("artist")).getId());
    }

    @Test
    public void eventsPagerListsTheStoredEventsByArtistsAndInTheArea() throws Exception {
        // 24 * 3600 * 1000 is 86,400,000, which fits in an int before it is added to the long, so
        // the sum is exactly one day ahead.
        long tomorrow = System.currentTimeMillis() + 24 * 3600 * 1000;
        // The loop inserts two rows, one with in_metro_area 0 and one with 1. Their dates differ
        // by 1 ms, so the rows never share a date.
        for (int inArea = 0; inArea < 2; inArea++) {
            ContentValues row = new ContentValues();
            row.put("name", inArea == 1 ? "Radiohead" : "Caribou");
            row.put("venue_name", "Roundhouse");
            row.put("city", "London, UK");
            row.put("event_date", tomorrow + inArea);
            row.put("in_metro_area", inArea);
            app.getContentResolver().insert(GigbeatContract.Events.CONTENT_URI, row);
        }
        EventsPagerActivity activity = open(EventsPagerActivity.class, new Intent(app, EventsPagerActivity.class));
        assertEquals(app.getString(R.string.pager_by_artists), text(activity, R.id.pager_center_label));
        assertEquals(app.getString(R.string.pager_by_location), text(activity, R.id.pager_right_label));

        ListView[] pages = new ListView[2];
        for (int page = 0; page < 2; page++) {
            pages[page] = (ListView) activity.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.event_pager + ":" + page).getView()
                    .findViewById(android.R.id.list);
        }
        // Page 0 lists both rows, and page 1 lists only the row whose in_metro_area is 1.
        waitFor(() -> pages[0].getChildCount() == 2 && pages[1].getChildCount() == 1);
        assertEquals("Radiohead", ((TextView) pages[1].getChildAt(0).findViewById(R.id.event_text_one)).getText().toString());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletPaneShowsTheEventBesideTheVenuesEvents() throws Exception {
        Event event = LaunchApp.songkickEvent("7002");
        // The pane takes the event, its venue and a color string as extras.
        EventPaneActivity pane = open(EventPaneActivity.class, new Intent(app, EventPaneActivity.class)
                .putExtra("event", event).putExtra("venue", event.getVenue()).putExtra("color", "#1a1a1a"));

        // In this pane, label_artist_name shows the venue's name.
        assertEquals("O2 Academy Brixton", text(pane, R.id.label_artist_name));
        assertEquals("Radiohead", ((TextView) pane.getSupportFragmentManager().findFragmentByTag("event_artists")
                .getView().findViewById(R.id.event_artist_headliner_name)).getText().toString());
        View details = pane.getSupportFragmentManager().findFragmentByTag("event_details").getView();
        // The date header in the details stays hidden until another gig is chosen from the list.
        assertEquals(View.GONE, details.findViewById(R.id.event_date_header).getVisibility());
        // The expected value is the two-digit day of the month, formatted in the default time
        // zone.
        assertEquals(new java.text.SimpleDateFormat("dd").format(event.getDate()), text(pane, R.id.event_day_view));
        ListView events = (ListView) pane.findViewById(android.R.id.list);
        // At least two of the venue's events must load, so that position 1 exists further down.
        waitFor(() -> events.getAdapter() != null && events.getAdapter().getCount() >= 2);

        // The venue opens another pane of that venue's events.
        details.findViewById(R.id.venue_item).performClick();
        Intent venue = shadowOf(pane).getNextStartedActivity();
        assertEquals(EventPaneActivity.class.getName(), venue.getComponent().getClassName());
        assertEquals("601", ((Venue) venue.getParcelableExtra("venue")).getVenueId());
        // Only one activity was started, and it was the venue's pane.
        assertNull(shadowOf(pane).getNextStartedActivity());

        // Another gig tapped in the list: the header takes its date, and the list's first row keeps its own.
        Event second = (Event) events.getAdapter().getItem(1);
        // Clicking position 1 shows that gig in the details, and the idle lets the header update.
        events.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("dd");
        assertEquals(day.format(second.getDate()), ((TextView) pane.findViewById(R.id.event_date_header).findViewById(R.id.event_day_view)).getText().toString());
        // The first list row keeps the first event's day, so the header's new date must not carry
        // over into the list rows.
        assertEquals(day.format(event.getDate()), ((TextView) events.getChildAt(0).findViewById(R.id.event_day_view)).getText().toString());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletPaneOfAnArtistBeforeAGigIsChosenLeavesShareAndStarAlone() {
        // The artist carries only an id, and no gig has been chosen yet.
        Artist artist = new Artist();
        artist.setId("1001");
        EventPaneActivity pane = open(EventPaneActivity.class, new Intent(app, EventPaneActivity.class)
                .putExtra("artist", artist).putExtra("color", "#1a1a1a"));
        // AsyncTasks now run inline, so any work that the menu items start has finished before the
        // assert.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Menu menu = menu(pane);
        pane.onOptionsItemSelected(menu.findItem(R.id.menu_share));
        pane.onOptionsItemSelected(menu.findItem(R.id.menu_event_starred));
        // With no chosen gig, neither share nor star starts an activity.
        assertNull(shadowOf(pane).getNextStartedActivity());
    }
}
