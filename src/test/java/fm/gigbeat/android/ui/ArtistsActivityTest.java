/*
 * Tests of the artist screens. On the phone, ArtistsActivity's pager holds three pages: artists
 * near you, all artists and recommended artists. The tests also cover hiding artists not on tour,
 * long-press delete with its events, and the empty-page prompts. On the tablet (the xlarge-land
 * configuration), they cover ArtistGridActivity's filtered grids and ArtistPaneActivity's detail,
 * tour and list panes. Rows are stored through ArtistScreens.artist before launch. launch idles
 * the main looper, page takes a fragment from the pager adapter, and names reduces a page to its
 * artist names, so each test compares plain strings.
 */
package fm.gigbeat.android.ui;

import static fm.gigbeat.android.ui.ArtistScreens.DAY;
import static fm.gigbeat.android.ui.ArtistScreens.artist;
import static fm.gigbeat.android.ui.ArtistScreens.rows;
import static fm.gigbeat.android.ui.ArtistScreens.texts;
import static fm.gigbeat.android.ui.ArtistScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.R;
import fm.gigbeat.android.account.LastfmLoginActivity;
import fm.gigbeat.android.account.SongkickLoginActivity;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.ui.artist.ArtistDetailInfoFragment;
import fm.gigbeat.android.ui.artist.ArtistDetailTourFragment;
import fm.gigbeat.android.ui.tablet.ArtistGridActivity;
import fm.gigbeat.android.ui.tablet.ArtistGridFragment;
import fm.gigbeat.android.ui.tablet.ArtistPaneActivity;
import fm.gigbeat.android.ui.tablet.EventPaneActivity;
import fm.gigbeat.android.ui.widget.ArtistListAdapter;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.StandInServers;

@RunWith(GigbeatTestRunner.class)
public class ArtistsActivityTest {

    /**
     * The resolver used to insert events and to check that deletions reached the provider.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * A tour end date 30 days ahead, so artists created with it count as on tour.
     */
    private final long touring = System.currentTimeMillis() + 30 * DAY;

    @Before
    public void setUp() {
        StandInServers.start();
        // AsyncTasks run inline on the calling thread, so page queries do not wait on a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private ArtistsActivity launch() {
        ArtistsActivity activity = Robolectric.buildActivity(ArtistsActivity.class).setup().get();
        // Idling runs the work that setup posted, so the pager's pages exist before the tests read
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ArtistPageFragment page(ArtistsActivity activity, int position) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.artist_pager);
        // Fragments are read through the pager adapter by position: 0 near, 1 all, 2 recommended.
        return (ArtistPageFragment) ((ArtistsActivity.PagerAdapter) pager.getAdapter()).getItem(position);
    }

    /** The artist names the page lists, once its query is back. */
    private static String names(ArtistPageFragment page) {
        // The page's adapter is null until its query returns, so the poll waits for it first.
        waitFor(() -> page.getListAdapter() != null);
        StringBuilder names = new StringBuilder();
        for (String row : rows(page.getListAdapter(), page.getListView())) {
            // Each row string is cut at its first " | " separator. A row "Portishead | Playing
            // near you", for example, adds "Portishead;".
            names.append(row.split(" \\| ")[0]).append(';');
        }
        return names.toString();
    }

    @Test
    public void pagesListNearAllAndRecommendedArtistsAndATapOpensTheArtist() {
        artist("Radiohead", 1001, touring, 1, true, false);
        artist("Portishead", 1002, touring, 4, false, false);
        artist("Caribou", 1009, touring, 2, false, true);
        ArtistsActivity activity = launch();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.artist_pager);
        // The pager opens on page 1, the all-artists page, and not on the near page at position 0.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("NEAR YOU", pager.getAdapter().getPageTitle(0));
        assertEquals("Radiohead;", names(page(activity, 0)));
        // The all page lists the two non-recommendations in name order; Caribou, stored as a
        // recommendation, appears only on page 2.
        assertEquals("Portishead;Radiohead;", names(page(activity, 1)));
        assertEquals("Caribou;", names(page(activity, 2)));
        // Row 1 of the all page is Radiohead, whose tour line reads as playing near you.
        assertTrue(rows(page(activity, 1).getListAdapter(), page(activity, 1).getListView()).get(1)
                .contains("Playing near you"));
        // A row marked selected shows it on its indicator.
        ArtistListAdapter all = (ArtistListAdapter) page(activity, 1).getListAdapter();
        // Marking row 1 selected on the adapter must show on that row's indicator view when the
        // row is built.
        all.setSelected(1, true);
        assertTrue(all.getView(1, null, page(activity, 1).getListView()).findViewById(R.id.artist_selected_indicator).isSelected());

        page(activity, 0).getListView().performItemClick(null, 0, 0);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArtistDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The tapped artist is passed as a parcelable with its Songkick id as a string and its
        // display name.
        assertEquals("1001", ((Artist) detail.getParcelableExtra("artist")).getId());
        assertEquals("Radiohead", ((Artist) detail.getParcelableExtra("artist")).getDisplayName());
        // Opened from the near page, the detail screen gets filterNear set to true.
        assertTrue(detail.getBooleanExtra("filterNear", false));
    }

    @Test
    public void hidingArtistsNotOnTourKeepsOnlyTouringOnes() {
        // With the hide preference on, artists with no tour date or a past tour date drop out of
        // both pages.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("preference_hide_artists", true).commit();
        artist("Radiohead", 1001, touring, 1, false, false);
        artist("Portishead", 1002, null, 1, false, false);
        // A tour date three days in the past counts as not on tour, just like a null date.
        artist("Massive Attack", 1003, System.currentTimeMillis() - 3 * DAY, 1, false, false);
        artist("Caribou", 1009, touring, 2, false, true);
        artist("Arcade Fire", 1007, null, 2, false, true);
        ArtistsActivity activity = launch();

        assertEquals("Radiohead;", names(page(activity, 1)));
        assertEquals("Caribou;", names(page(activity, 2)));
    }

    @Test
    public void longPressDeleteRemovesTheArtistAndItsEvents() {
        artist("Radiohead", 1001, touring, 1, false, false);
        artist("Portishead", 1002, touring, 1, false, false);
        // Radiohead gets one event, so the test can show that deleting the artist also removes its
        // events.
        ContentValues event = new ContentValues();
        event.put("songkick_id", "7002");
        event.put("artist_id", 1001);
        resolver.insert(GigbeatContract.Events.CONTENT_URI, event);
        ArtistsActivity activity = launch();
        ListView all = page(activity, 1).getListView();
        // The list waits for two laid-out child views, because the long press needs a real child
        // view.
        waitFor(() -> all.getChildCount() == 2);

        // Child 1 is Radiohead in the name-sorted all page, so the delete targets id 1001.
        all.getChildAt(1).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The long-press menu has a single item, Delete.
        assertEquals(Arrays.asList("Delete"), texts(menu.getListView().getAdapter().getView(0, null, menu.getListView())));
        shadowOf(menu.getListView()).performItemClick(0);

        waitFor(() -> all.getAdapter().getCount() == 1);
        assertEquals("Portishead;", names(page(activity, 1)));
        Cursor artists = resolver.query(GigbeatContract.Artists.CONTENT_URI, null, "songkick_id=1001", null, null);
        Cursor events = resolver.query(GigbeatContract.Events.CONTENT_URI, null, "artist_id=1001", null, null);
        // Zero for the sum means neither the artist row nor its event is left.
        assertEquals(0, artists.getCount() + events.getCount());
        artists.close();
        events.close();
    }

    @Test
    public void emptyPagesTellWhatToDoAndTheirButtonsOpenIt() {
        ArtistsActivity activity = launch();
        // Parallel arrays by page position: what each empty page's button opens and how its text
        // begins.
        String[] opens = { LocationActivity.class.getName(), SettingsActivity.class.getName(), LastfmLoginActivity.class.getName() };
        String[] says = { "None of your artists plays in your cities", "You follow no artists yet", "Sign in to Last.fm and" };
        for (int i = 0; i < 3; i++) {
            View root = page(activity, i).getView();
            // A GONE list means the page's query returned nothing and its empty view is showing.
            waitFor(() -> root.findViewById(android.R.id.list).getVisibility() == View.GONE);
            assertTrue(((TextView) root.findViewById(R.id.empty_list_text_view)).getText().toString().startsWith(says[i]));
            root.findViewById(R.id.empty_list_button).performClick();
            assertEquals(opens[i], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        // Signed in to Last.fm, the recommendations page waits for them instead.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("lastfm.login", "gigbeat-fan").commit();
        View recommended = page(launch(), 2).getView();
        assertEquals(Arrays.asList("No recommendations yet. They come from what you listen to on Last.fm."),
                texts(recommended.findViewById(R.id.empty_list_text_view)));
        // When signed in, the recommended page has no button and only explains where
        // recommendations come from.
        assertEquals(View.GONE, recommended.findViewById(R.id.empty_list_button).getVisibility());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletGridFiltersBySourceAndOpensTheArtistPane() {
        artist("Radiohead", 1001, touring, 1, false, false);
        artist("Portishead", 1002, touring, 2, false, false);
        artist("Caribou", 1009, touring, 2, false, true);
        // The controller is kept so the activity can be recreated below, as a rotation would do.
        ActivityController<ArtistGridActivity> controller = Robolectric.buildActivity(ArtistGridActivity.class).setup();
        ArtistGridActivity activity = controller.get();
        ArtistGridFragment yours = (ArtistGridFragment) activity.getFragmentManager().findFragmentByTag("artist-fragment");
        GridView grid = (GridView) yours.getView().findViewById(R.id.artist_grid_view);
        // The first grid shows the two non-recommendations, Portishead and Radiohead; Caribou is
        // left for the recommended tab.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);

        // Grid item 0 is Portishead in name order, tapped with its own item id.
        grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
        Intent pane = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArtistPaneActivity.class.getName(), pane.getComponent().getClassName());
        assertEquals("Portishead", ((Artist) pane.getParcelableExtra("artist")).getDisplayName());

        ListView sources = (ListView) activity.findViewById(R.id.artist_grid_filter_fragment).findViewById(android.R.id.list);
        // The source filter lists all artists, on-device artists, then an add entry for each
        // source not linked.
        assertEquals(Arrays.asList("All Artists", "On Device", "Add Last.fm", "Add Rdio", "Add Songkick"),
                rows(sources.getAdapter(), sources));
        // Choosing On Device at position 1 leaves only Radiohead, the artist created with account
        // 1.
        sources.performItemClick(sources.getChildAt(1), 1, 1);
        waitFor(() -> grid.getAdapter().getCount() == 1);
        assertEquals("Radiohead", texts(grid.getAdapter().getView(0, null, grid)).get(0));

        // An unlinked source opens its sign-in and leaves the grid as it is.
        sources.performItemClick(sources.getChildAt(4), 4, 4);
        assertEquals(SongkickLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, grid.getAdapter().getCount());

        // Selecting tab 1 swaps in the recommended grid; idling lets the fragment transaction run.
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(1));
        shadowOf(Looper.getMainLooper()).idle();
        ArtistGridFragment recommended = (ArtistGridFragment) activity.getFragmentManager().findFragmentByTag("recommended-fragment");
        GridView recommendedGrid = (GridView) recommended.getView().findViewById(R.id.artist_grid_view);
        waitFor(() -> recommendedGrid.getAdapter() != null && recommendedGrid.getAdapter().getCount() == 1);
        // The source filter is hidden while the recommended tab is showing.
        assertEquals(View.GONE, activity.findViewById(R.id.artist_grid_filter_fragment).getVisibility());

        // Turned, the screen keeps its two grids and shows only the first tab's.
        ViewGroup grids = (ViewGroup) controller.recreate().get().findViewById(R.id.artist_grid_container);
        shadowOf(Looper.getMainLooper()).idle();
        // After recreation the container holds both grids again, with only the first tab's grid
        // visible.
        assertEquals(2, grids.getChildCount());
        assertEquals(View.VISIBLE, grids.getChildAt(0).getVisibility());
        assertEquals(View.GONE, grids.getChildAt(1).getVisibility());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletPaneShowsTheArtistAndSwapsInTheOneTappedInItsList() {
        artist("Portishead", 1002, touring, 1, false, false);
        artist("Radiohead", 1001, touring, 1, false, false);
        // The pane is opened with a parcelable Artist holding only an id and a display name, as
        // the grid would pass it.
        Artist radiohead = new Artist();
        radiohead.setId("1001");
        radiohead.setDisplayName("Radiohead");
        ArtistPaneActivity activity = Robolectric.buildActivity(ArtistPaneActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ArtistPaneActivity.class).putExtra("artist", radiohead)).setup().get();

        assertEquals("Radiohead", ((TextView) activity.findViewById(R.id.label_artist_name)).getText().toString());
        ArtistDetailInfoFragment info = (ArtistDetailInfoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.artist_detail_container);
        ArtistDetailTourFragment tour = (ArtistDetailTourFragment) activity.getSupportFragmentManager().findFragmentById(R.id.artist_tour_container);
        // The poll waits for the info list's adapter and for more than one tour row.
        waitFor(() -> info.getListView().getAdapter() != null && tour.getListView().getAdapter().getCount() > 1);
        // Row 1 of the info list holds the artist's biography text.
        assertTrue(rows(info.getListView().getAdapter(), info.getListView()).get(1).startsWith("Radiohead are an English rock band"));
        assertTrue(texts(tour.getListView().getAdapter().getView(0, null, tour.getListView())).contains("O2 Academy Brixton"));

        // Tapping a tour row in the pane opens EventPaneActivity for the same artist.
        tour.getListView().performItemClick(null, 0, 0);
        Intent event = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventPaneActivity.class.getName(), event.getComponent().getClassName());
        assertEquals("Radiohead", ((Artist) event.getParcelableExtra("artist")).getDisplayName());

        ArtistPageFragment list = (ArtistPageFragment) activity.getSupportFragmentManager().findFragmentById(R.id.artist_list_fragment);
        // The pane's own list shows both stored artists, Portishead first in name order.
        waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == 2);
        list.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping an artist in the pane's list starts no activity; the pane swaps its panes in
        // place.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Portishead", ((TextView) activity.findViewById(R.id.label_artist_name)).getText().toString());
        // The tour pane is looked up again, because the swap put a new fragment in the tour
        // container.
        ArtistDetailTourFragment portishead = (ArtistDetailTourFragment) activity.getSupportFragmentManager().findFragmentById(R.id.artist_tour_container);
        // The poll waits until the new tour pane has two rows.
        waitFor(() -> portishead.getListView().getAdapter().getCount() == 2);
    }
}
