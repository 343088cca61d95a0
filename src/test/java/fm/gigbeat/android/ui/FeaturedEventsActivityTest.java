/*
 * Drives the featured screen and its pager pages under Robolectric, and asserts what each page
 * lists and which screen each tap opens. FeaturedEventsActivity holds a ViewPager whose fragments
 * are found by the FragmentPagerAdapter tag that page() builds. Row 0 of the featured page holds
 * the top spots, and row 0 of each list page is not an artist, so every list counts 1 + 3. Lists
 * fill from downloads on other threads, so each check first polls with
 * LocationActivityTest.waitFor. A final test hosts the page fragments in a bare FragmentActivity
 * to check results that arrive after a page is gone, and the section pages.
 */
package fm.gigbeat.android.ui;

import static fm.gigbeat.android.ui.LocationActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.R;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.service.ArtistTourService;
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.ui.widget.EndlessEventAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.StandInServers;

@RunWith(GigbeatTestRunner.class)
public class FeaturedEventsActivityTest {

    /**
     * Shared application context, used to insert into and query the app's content provider and to
     * read services started on it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test, so the downloads the pages make on creation have StandInServers to
     * answer them.
     */
    @Before
    public void startServers() {
        StandInServers.start();
    }

    /**
     * FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>", so
     * this finds the page's ListFragment without going through the adapter; it is null until the
     * pager has created that page.
     */
    private static ListView page(FeaturedEventsActivity activity, int page) {
        return ((ListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.featured_pager + ":" + page)).getListView();
    }

    /**
     * Every started screen in these tests receives the tapped artist as the Parcelable extra
     * "artist".
     */
    private static Artist artist(Intent intent) {
        return intent.getParcelableExtra("artist");
    }

    @Test
    public void featuredPageShowsSixTopArtistsAndAListAndOpensTheArtist() throws Exception {
        FeaturedEventsActivity activity = Robolectric.buildActivity(FeaturedEventsActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.featured_pager);
        // The pager opens on the middle page, 1, with staff picks at 0 and popular at 2.
        assertEquals(1, pager.getCurrentItem());
        ListView featured = page(activity, 1);
        // setup() only starts the page's download, so the adapter stays null until the result is
        // delivered on the main looper.
        waitFor(() -> featured.getAdapter() != null);
        // The top spots are views inside row 0, so findViewById on the ListView reaches them once
        // that row is laid out.
        assertEquals("Radiohead", ((TextView) featured.findViewById(R.id.featured_main_text_one)).getText().toString());
        assertEquals("LCD Soundsystem", ((TextView) featured.findViewById(R.id.featured_main_text_six)).getText().toString());
        // One header row holding the six spots, plus three list artists.
        assertEquals(1 + 3, featured.getAdapter().getCount());

        // A list row opens the artist as a featured click; a top spot opens it plainly.
        featured.performItemClick(null, 1, 1);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArtistDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Position 1 is the first list artist; position 0 is the spot row.
        assertEquals("1002", artist(detail).getId());
        assertTrue(detail.getBooleanExtra("featuredClick", false));
        // A click on a spot view goes through the spot's own listener, not through the list's item
        // click.
        featured.findViewById(R.id.featured_main_spot_two).performClick();
        detail = shadowOf(activity).getNextStartedActivity();
        assertEquals("Björk", artist(detail).getDisplayName());
        assertFalse(detail.hasExtra("featuredClick"));

        // The popular and staff-picks buttons in the header move the pager itself, so the current
        // item changes at once.
        featured.findViewById(R.id.featured_main_popular).performClick();
        assertEquals(2, pager.getCurrentItem());
        featured.findViewById(R.id.featured_main_staff_picks).performClick();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void staffPicksAndPopularPagesListTheirArtistsStarringTheUsersOwn() throws Exception {
        ContentValues beachHouse = new ContentValues();
        beachHouse.put("name", "Beach House");
        beachHouse.put("songkick_id", "1006");
        beachHouse.put("is_recommendation", 0);
        // songkick_id 1006 makes this row one of the user's own artists, which the list pages
        // match to star.
        app.getContentResolver().insert(GigbeatContract.Artists.CONTENT_URI, beachHouse);
        ActivityController<FeaturedEventsActivity> screen = Robolectric.buildActivity(FeaturedEventsActivity.class).setup();
        FeaturedEventsActivity activity = screen.get();

        ListView staffPicks = page(activity, 0);
        // Waiting for the full count, not just an adapter, avoids reading a list that is only
        // partly loaded.
        waitFor(() -> staffPicks.getAdapter() != null && staffPicks.getAdapter().getCount() == 1 + 3);
        assertEquals("Beach House", ((Artist) staffPicks.getAdapter().getItem(1)).getDisplayName());
        // getView with a null convertView inflates a fresh row, so the star is checked without
        // depending on what the list has laid out.
        ImageView star = (ImageView) staffPicks.getAdapter().getView(1, null, staffPicks).findViewById(R.id.fav_indicator_view);
        // Beach House (row 1) is the user's own and gets the active star; Caribou (row 2) is not
        // stored and gets the inactive one.
        assertEquals(R.drawable.ic_list_star_active_dark, shadowOf(star.getDrawable()).getCreatedFromResId());
        star = (ImageView) staffPicks.getAdapter().getView(2, null, staffPicks).findViewById(R.id.fav_indicator_view);
        assertEquals(R.drawable.ic_list_star_inactive_dark, shadowOf(star.getDrawable()).getCreatedFromResId());
        staffPicks.performItemClick(null, 2, 2);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals("Caribou", artist(detail).getDisplayName());
        assertTrue(detail.getBooleanExtra("featuredClick", false));

        // Page 2 exists already, since the pager keeps the pages on each side of page 1.
        ListView popular = page(activity, 2);
        waitFor(() -> popular.getAdapter() != null && popular.getAdapter().getCount() == 1 + 3);
        assertEquals("Arcade Fire", ((Artist) popular.getAdapter().getItem(3)).getDisplayName());

        // Restored after the process was ended, each list page keeps its kind.
        Bundle saved = new Bundle();
        // The state saved from the first screen is replayed into a new activity, as after the
        // process was ended.
        screen.saveInstanceState(saved);
        // Page 2 of the restored screen must still be the popular list, shown by its third artist
        // being Arcade Fire.
        ListView restored = page(Robolectric.buildActivity(FeaturedEventsActivity.class).setup(saved).get(), 2);
        waitFor(() -> restored.getAdapter() != null && restored.getAdapter().getCount() == 1 + 3);
        assertEquals("Arcade Fire", ((Artist) restored.getAdapter().getItem(3)).getDisplayName());
    }

    @Test
    public void pagesGoneBeforeTheirDownloadEndsDropItOrShowItWhenBack() {
        // Background work now runs inline on the calling thread, so both downloads finish during
        // the first executePendingTransactions and only their results stay queued.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A bare FragmentActivity hosts the fragments so no pager adds or removes pages behind the
        // test.
        FragmentManager fragments = Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager();
        FeaturedListPageFragment popular = new FeaturedListPageFragment(FeaturedListPageFragment.PAGE_POPULAR);
        FeaturedMainPageFragment featured = new FeaturedMainPageFragment();
        // Both download at once; their results wait on the main looper while the pages go.
        fragments.beginTransaction().add(android.R.id.content, popular).add(android.R.id.content, featured).commit();
        fragments.executePendingTransactions();
        // Detach keeps the popular fragment but destroys its view; remove destroys the featured
        // fragment altogether.
        fragments.beginTransaction().detach(popular).remove(featured).commit();
        fragments.executePendingTransactions();
        // Delivers both queued results: the removed page has to drop its result without failing
        // the test, and the detached page has to keep its result.
        shadowOf(Looper.getMainLooper()).idle();
        // Re-attaching builds the popular page's view again, which must show the result kept while
        // it was detached, with no second download.
        fragments.beginTransaction().attach(popular).commit();
        fragments.executePendingTransactions();
        assertEquals(1 + 3, popular.getListView().getAdapter().getCount());
    }

    @Test
    public void aSectionPageOpensItsArtistsEventsWhoseStarKeepsTheArtist() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Section 1 promotes two artists above a list; section 2 promotes one.
        FeaturedPageFragment section = FeaturedPageFragment.newInstance(1);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, section).commit();
        waitFor(() -> section.getListAdapter() != null);
        assertEquals("Radiohead", ((TextView) host.findViewById(R.id.promotion_one_text)).getText().toString());
        assertEquals("Björk", ((TextView) host.findViewById(R.id.promotion_two_text)).getText().toString());
        // This section's list adapter reports four rows.
        assertEquals(4, section.getListAdapter().getCount());

        // A promoted artist opens its events list (ArtistEventListActivity), not the artist detail
        // screen.
        host.findViewById(R.id.promotion_item_one).performClick();
        Intent events = shadowOf(host).getNextStartedActivity();
        assertEquals(ArtistEventListActivity.class.getName(), events.getComponent().getClassName());
        assertEquals("Radiohead", artist(events).getDisplayName());
        // Only list rows add the featuredClick extra; the promoted item above did not.
        section.getListView().performItemClick(null, 1, 1);
        events = shadowOf(host).getNextStartedActivity();
        assertEquals("Portishead", artist(events).getDisplayName());
        assertTrue(events.hasExtra("featuredClick"));

        // A section with one promoted artist shows it alone.
        FeaturedPageFragment one = FeaturedPageFragment.newInstance(2);
        // Replace removes section 1, so only section 2's views are in the container; reading
        // through one.getView() still ties the check to this fragment.
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, one).commit();
        waitFor(() -> one.getListAdapter() != null);
        assertEquals("Beach House", ((TextView) one.getView().findViewById(R.id.promotion_one_text)).getText().toString());

        // The activity is built from the intent the list row started, so it shows Portishead as a
        // user would reach it.
        ArtistEventListActivity activity = Robolectric.buildActivity(ArtistEventListActivity.class, events).setup().get();
        assertEquals("Portishead", ((TextView) activity.findViewById(R.id.line_one_view)).getText().toString());
        ListView list = ((EventListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.artist_events_fragment)).getListView();
        // Polls the adapter wrapped by EndlessEventAdapter, so the count covers only the two
        // downloaded events.
        waitFor(() -> ((EndlessEventAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 2);
        // Tapping the star stores the artist; the view turns selected only once the store has
        // finished.
        activity.findViewById(R.id.fav_indicator_view).performClick();
        waitFor(() -> activity.findViewById(R.id.fav_indicator_view).isSelected());
        // The starred artist is the one with songkick_id 1002, and exactly one row for it must
        // exist.
        Cursor c = app.getContentResolver().query(GigbeatContract.Artists.CONTENT_URI, new String[] { "name" },
                "songkick_id=?", new String[] { "1002" }, null);
        assertEquals(1, c.getCount());
        c.close();
        // Starring also starts ArtistTourService for that artist's id.
        Intent tour = shadowOf(app).getNextStartedService();
        assertEquals(ArtistTourService.class.getName(), tour.getComponent().getClassName());
        assertEquals("1002", tour.getStringExtra("id"));
    }
}
