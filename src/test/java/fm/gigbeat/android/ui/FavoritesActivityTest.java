/*
 * Tests the My gigs screens: the phone FavoritesActivity with its two pager pages, the home
 * screen's card for the next starred gig, and the tablet MyGigsPaneActivity. Gigs are starred
 * either through the detail screen with the shared star helper or by writing FavoriteEvents rows
 * directly. The lists are then reached through the fragments of their ViewPager pages. Row clicks
 * and empty-page buttons are judged by the activity each one starts and the extras it carries.
 */
package fm.gigbeat.android.ui;

import static fm.gigbeat.android.ui.EventDetailActivityTest.count;
import static fm.gigbeat.android.ui.EventDetailActivityTest.menu;
import static fm.gigbeat.android.ui.EventDetailActivityTest.open;
import static fm.gigbeat.android.ui.EventDetailActivityTest.star;
import static fm.gigbeat.android.ui.EventDetailActivityTest.starred;
import static fm.gigbeat.android.ui.EventDetailActivityTest.text;
import static fm.gigbeat.android.ui.EventDetailActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.LaunchApp;
import fm.gigbeat.android.R;
import fm.gigbeat.android.StarredGigs;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.songkick.Event;
import fm.gigbeat.android.ui.tablet.MyGigsPaneActivity;
import fm.gigbeat.android.util.EulaHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.server.StandInServers;

@RunWith(GigbeatTestRunner.class)
public class FavoritesActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandInServers.start();
    }

    /** Stars the event on its screen, as the user does. */
    private Event starEvent(String id) throws Exception {
        EventDetailActivity activity = open(LaunchApp.songkickEvent(id));
        star(activity, menu(activity), 1);
        // Returns the event as the screen holds it after loading, not only the event that was
        // passed in.
        return activity.getEvent();
    }

    /**
     * Finds the page's fragment by the tag the pager gives it, android:switcher:<pager
     * id>:<position>. A page that was never created yields null, and getView then throws.
     */
    private static View page(FragmentActivity activity, int page) {
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.favorites_pager + ":" + page).getView();
    }

    @Test
    public void starredGigIsListedAndOpensItsEvent() throws Exception {
        // Radiohead at the Roundhouse in two days.
        Event event = starEvent("7003");
        // and a festival later on, the second row.
        Event festival = starEvent("7007");
        // The list is opened only after both stars are stored.
        FavoritesActivity activity = open(FavoritesActivity.class, new Intent(app, FavoritesActivity.class));

        // Page 1 lists upcoming starred gigs, with the sooner gig in the first row.
        ListView upcoming = (ListView) page(activity, 1).findViewById(android.R.id.list);
        waitFor(() -> upcoming.getAdapter() != null && upcoming.getChildCount() == 2);
        View row = upcoming.getChildAt(0);
        assertEquals("Radiohead", ((TextView) row.findViewById(R.id.title_view)).getText().toString());
        assertEquals("Roundhouse", ((TextView) row.findViewById(R.id.venue_view)).getText().toString());

        // Position 1 is the second gig. It opens BeamableEventDetailActivity with the event
        // rebuilt from its row, venue and performers included.
        upcoming.performItemClick(upcoming.getChildAt(1), 1, 1);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(BeamableEventDetailActivity.class.getName(), detail.getComponent().getClassName());
        Event opened = detail.getParcelableExtra("event");
        assertEquals(festival.getId(), opened.getId());
        assertEquals("608", opened.getVenue().getVenueId());
        assertEquals("Radiohead", opened.getPerformers()[0].getDisplayName());
        // The opened screen shows the headliner taken from the stored performers.
        assertEquals("Radiohead", text(open(BeamableEventDetailActivity.class, detail), R.id.event_artist_headliner_name));

        // The home screen's card shows the next starred gig and opens it.
        EulaHelper.setFirstRunComplete(app);
        // The launch intent is the package's own entry point. With the first run marked complete,
        // the home screen itself opens and loads its card.
        HomeActivity home = open(HomeActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The card shows the sooner starred gig, which is the first one starred here.
        waitFor(() -> "Radiohead".equals(text(home, R.id.upcoming_artist_view)));
        assertEquals("Roundhouse", text(home, R.id.upcoming_city_view));
        // Activities started while the home screen loaded are cleared, so the next check sees only
        // the card click.
        shadowOf(home).clearNextStartedActivities();
        ((View) home.findViewById(R.id.upcoming_event_container).getParent()).performClick();
        assertEquals(event.getId(), ((Event) shadowOf(home).getNextStartedActivity().getParcelableExtra("event")).getId());
    }

    @Test
    public void aGigStoredWithoutPerformersOrCityIsListedByItsName() throws Exception {
        // The row is written directly, and the update then empties performers and cuts the venue
        // down to its display name alone.
        StarredGigs.star(app, "7099", "Radiohead", "Roundhouse", 2);
        ContentValues bare = new ContentValues();
        bare.put("performers", "[]");
        bare.put("venue", "{\"display_name\":\"Roundhouse\"}");
        app.getContentResolver().update(GigbeatContract.FavoriteEvents.CONTENT_URI, bare, "event_id=?", new String[] { "7099" });
        // The screen is built through a controller, so the test can destroy it at the end.
        ActivityController<FavoritesActivity> screen = Robolectric.buildActivity(FavoritesActivity.class, new Intent(app, FavoritesActivity.class)).setup();
        FavoritesActivity activity = screen.get();

        ListView upcoming = (ListView) page(activity, 1).findViewById(android.R.id.list);
        waitFor(() -> upcoming.getAdapter() != null && upcoming.getChildCount() == 1);
        View row = upcoming.getChildAt(0);
        // With no performers, the title shows the event's name instead.
        assertEquals("Radiohead at Roundhouse", ((TextView) row.findViewById(R.id.title_view)).getText().toString());
        assertEquals("Roundhouse", ((TextView) row.findViewById(R.id.venue_view)).getText().toString());

        // Tapped, it opens with its venue.
        upcoming.performItemClick(row, 0, 0);
        Event opened = shadowOf(activity).getNextStartedActivity().getParcelableExtra("event");
        // The event rebuilt from the bare row still carries the venue's display name.
        assertEquals("Roundhouse", opened.getVenue().getDisplayName());
        // Closed, so that none of its work runs on into the next test's screens.
        screen.pause().stop().destroy();
    }

    @Test
    public void emptyPagesOfferFindingGigsAndTheFoursquareSignIn() {
        // Nothing is starred and no one is signed in, so both pages show their empty-state button.
        FavoritesActivity activity = open(FavoritesActivity.class, new Intent(app, FavoritesActivity.class));
        View signIn = page(activity, 0).findViewById(R.id.empty_list_button);
        assertEquals(View.VISIBLE, signIn.getVisibility());
        assertEquals(app.getString(R.string.empty_login_foursquare_button), ((TextView) signIn).getText().toString());

        signIn.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DialogCompatActivity.class.getName(), next.getComponent().getClassName());
        // The type extra chooses the dialog, and 0 is only getIntExtra's default when the extra is
        // missing.
        assertEquals(DialogCompatActivity.DIALOG_FOURSQUARE, next.getIntExtra("type", 0));

        View find = page(activity, 1).findViewById(R.id.empty_list_button);
        assertEquals(View.VISIBLE, find.getVisibility());
        assertEquals("Find gigs", ((TextView) find).getText().toString());
        find.performClick();
        assertEquals(FeaturedEventsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletShowsTheChosenGigBesideTheListAndItsStar() throws Exception {
        // A single star leaves one row, so the pane's list has one child.
        Event event = starEvent("7016");
        MyGigsPaneActivity pane = open(MyGigsPaneActivity.class, new Intent(app, MyGigsPaneActivity.class));
        // The date header stays hidden until a gig is chosen.
        assertEquals(View.GONE, pane.findViewById(R.id.event_date_header).getVisibility());
        ListView gigs = (ListView) pane.findViewById(android.R.id.list);
        waitFor(() -> gigs.getChildCount() == 1);

        gigs.performItemClick(gigs.getChildAt(0), 0, 0);
        waitFor(() -> pane.getSupportFragmentManager().findFragmentByTag("event_artists") != null);
        // On a tablet the gig opens beside the list, and no activity is started.
        assertNull(shadowOf(pane).getNextStartedActivity());
        assertEquals(View.VISIBLE, pane.findViewById(R.id.event_date_header).getVisibility());
        assertEquals("The National", ((TextView) pane.getSupportFragmentManager().findFragmentByTag("event_artists")
                .getView().findViewById(R.id.event_artist_headliner_name)).getText().toString());

        // The gig is starred: the star takes it off.
        Menu menu = menu(pane);
        // The pane's star acts on the chosen gig, and the wait confirms that its row is gone.
        pane.onOptionsItemSelected(menu.findItem(R.id.menu_event_starred));
        waitFor(() -> count(starred(event.getId())) == 0);
    }
}
