/*
 * Drives the Foursquare check-in screen through Robolectric. A token saved in the default shared
 * preferences counts as signed in, and a click on the check-in button then leads to one of two
 * outcomes: the checked-in screen is started for a result, or an error dialog is shown. The tests
 * borrow open, text, count and waitFor from EventDetailActivityTest. Those helpers idle the main
 * looper, so work finished in the background reaches the views. One test follows a check-in from
 * the stored row to the past-gigs page, and another checks that the event screen asks for sign-in
 * before it opens the check-in.
 */
package fm.gigbeat.android.ui;

import static fm.gigbeat.android.ui.EventDetailActivityTest.count;
import static fm.gigbeat.android.ui.EventDetailActivityTest.open;
import static fm.gigbeat.android.ui.EventDetailActivityTest.text;
import static fm.gigbeat.android.ui.EventDetailActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.LaunchApp;
import fm.gigbeat.android.R;
import fm.gigbeat.android.account.FoursquareAuthFragment;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.songkick.Event;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.StandInServers;

/**
 * The tests read and write through one Application, so rows and preferences written by one screen
 * are seen by the next screen opened in the same test.
 */
@RunWith(GigbeatTestRunner.class)
public class EventCheckinActivityTest {

    /** The token the stand-in's Foursquare sign-in hands out (stubs/server/data/foursquare.json). */
    private static final String TOKEN = "foursquare-access-gigbeat-fan";

    /**
     * Intents, preferences and content queries in this class all go through this instance.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before every test, so the servers are up before any screen is opened.
        StandInServers.start();
    }

    /**
     * The event travels as the "event" extra. The shared open helper builds and sets up the
     * screen, then idles the main looper once before returning it.
     */
    private EventCheckinActivity checkin(Event event) {
        return open(EventCheckinActivity.class, new Intent(app, EventCheckinActivity.class).putExtra("event", event));
    }

    /**
     * Returns every check-in row, with no filter or order. count(checkins()) closes the cursor it
     * is given.
     */
    private Cursor checkins() {
        return app.getContentResolver().query(GigbeatContract.EventCheckins.CONTENT_URI, null, null, null, null);
    }

    @Test
    public void checkInSharesTheGigAndStoresItWithTheVenuesNextEvents() throws Exception {
        // The token signs the user in, and the sharing flag set to true is what the test expects
        // to see as twitter_share_button checked below.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("foursquare.auth", TOKEN).putBoolean("preference_foursquare_twitter", true).commit();
        // Today at O2 Academy Brixton, which Foursquare knows.
        Event event = LaunchApp.songkickEvent("7002");
        EventCheckinActivity activity = checkin(event);

        assertEquals("Checking in at O2 Academy Brixton", text(activity, R.id.event_detail_subtitle));
        assertEquals("Radiohead", text(activity, R.id.header_line_one));
        assertTrue(((ToggleButton) activity.findViewById(R.id.twitter_share_button)).isChecked());
        assertFalse(((ToggleButton) activity.findViewById(R.id.facebook_share_button)).isChecked());
        ((EditText) activity.findViewById(R.id.checkin_comment)).setText("Front row");
        // The check-in finishes off the main thread, so its result only shows once the looper is
        // idled, which is why the next step polls instead of asserting at once.
        activity.findViewById(R.id.checkin_button).performClick();

        ShadowActivity shadow = shadowOf(activity);
        // waitFor tries up to 500 times, 20 ms apart, which is about 10 seconds, idling the main
        // looper on each try.
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent checkedIn = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CheckedInActivity.class.getName(), checkedIn.getComponent().getClassName());
        // The check-in travels as a JSON string, with the typed comment under shout and the venue
        // as a nested object.
        JSONObject checkinJson = new JSONObject(checkedIn.getStringExtra("checkin"));
        assertEquals("Front row", checkinJson.getString("shout"));
        assertEquals("O2 Academy Brixton", checkinJson.getJSONObject("venue").getString("name"));

        CheckedInActivity done = open(CheckedInActivity.class, checkedIn);
        assertEquals("Upcoming events at O2 Academy Brixton", text(done, R.id.upcoming_subtitle));
        ListView upcoming = (ListView) done.findViewById(android.R.id.list);
        waitFor(() -> upcoming.getAdapter() != null && upcoming.getAdapter().getCount() >= 2);
        // There must be exactly one row after one check-in, and its checkin_data must be the very
        // string handed to the checked-in screen.
        waitFor(() -> count(checkins()) == 1);
        Cursor row = checkins();
        row.moveToFirst();
        assertEquals("7002", row.getString(row.getColumnIndex("event_id")));
        assertEquals(checkedIn.getStringExtra("checkin"), row.getString(row.getColumnIndex("checkin_data")));

        // Back from the checked-in screen, the check-in screen closes.
        shadow.receiveResult(checkedIn, 0, null);
        // Result code 0 with null data comes back as if the checked-in screen had closed, and the
        // check-in screen finishes in response.
        assertTrue(activity.isFinishing());

        // My gigs lists it among the past gigs.
        FavoritesActivity gigs = open(FavoritesActivity.class, new Intent(app, FavoritesActivity.class));
        ((ViewPager) gigs.findViewById(R.id.favorites_pager)).setCurrentItem(0);
        // Pager fragments carry the tag android:switcher:<pager id>:<position>, so position 0 of
        // favorites_pager is the past-gigs list.
        ListView past = (ListView) gigs.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.favorites_pager + ":0").getView()
                .findViewById(android.R.id.list);
        // The only past gig is the one just checked in.
        waitFor(() -> past.getAdapter() != null && past.getAdapter().getCount() == 1);
    }

    @Test
    public void checkInThatFoursquareRefusesShowsTheErrorAndCloses() throws Exception {
        // Only the token is saved here, so sharing stays off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("foursquare.auth", TOKEN).commit();
        // An event Foursquare has no event for.
        EventCheckinActivity activity = checkin(LaunchApp.songkickEvent("7012"));
        activity.findViewById(R.id.checkin_button).performClick();

        // The dialog is matched by its message as well as by being present, so an unrelated latest
        // dialog cannot end the wait.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.checkin_error_message).equals(
                        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // When Foursquare refuses the check-in, no checked-in screen is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Clicking the neutral button queues its handler, and the idle that follows lets it run
        // and finish the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingBeforeTheCheckInEndsLeavesItsResultUnshown() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("foursquare.auth", TOKEN).commit();
        // The screen is built through a controller rather than open, so the test can pause, stop
        // and destroy it later.
        ActivityController<EventCheckinActivity> screen = Robolectric.buildActivity(EventCheckinActivity.class,
                new Intent(app, EventCheckinActivity.class).putExtra("event", LaunchApp.songkickEvent("7002"))).setup();
        List<Runnable> running = new ArrayList<>();
        // AsyncTask work is added to this list instead of being run, which holds the check-in back
        // until the screen is gone.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        screen.get().findViewById(R.id.checkin_button).performClick();
        screen.pause().stop().destroy();
        // Running the queued work and idling now delivers the result to a destroyed screen, and no
        // checked-in screen may be started from it.
        running.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen.get()).getNextStartedActivityForResult());
    }

    @Test
    public void checkInFromTheEventAsksForTheFoursquareSignInFirst() throws Exception {
        // No token is saved before this click, so the event screen treats the user as signed out.
        EventDetailActivity event = EventDetailActivityTest.open(LaunchApp.songkickEvent("7002"));
        event.findViewById(R.id.event_checkin).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The sign-in fragment is found by its FoursquareLogin tag, and a signed-out tap must
        // start no activity.
        FoursquareAuthFragment signIn = (FoursquareAuthFragment) event.getSupportFragmentManager()
                .findFragmentByTag("FoursquareLogin");
        assertNull(shadowOf(event).getNextStartedActivity());

        // Signed in, the check-in opens.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("foursquare.auth", TOKEN).commit();
        // The token is saved before the dismiss, so the event screen sees a signed-in user when
        // the fragment closes and starts the check-in with the same event.
        signIn.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(event).getNextStartedActivity();
        assertEquals(EventCheckinActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("7002", ((Event) next.getParcelableExtra("event")).getId());
    }
}
