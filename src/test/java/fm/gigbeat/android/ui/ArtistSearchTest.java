/*
 * Robolectric tests of artist search, from the system's search intent to what a result does when
 * starred or tapped. searchFrom builds the ACTION_SEARCH intent from the manifest's searchable
 * metadata. search launches ArtistSearchActivity with that intent and returns its fragment.
 * results then polls until the endless adapter no longer carries its loading row. The tests check
 * row texts, starring and unstarring (read back through stored and the started ArtistTourService),
 * paging to a short page, the empty and offline states, and starring a stored recommendation.
 */
package fm.gigbeat.android.ui;

import static fm.gigbeat.android.ui.ArtistScreens.artist;
import static fm.gigbeat.android.ui.ArtistScreens.rows;
import static fm.gigbeat.android.ui.ArtistScreens.texts;
import static fm.gigbeat.android.ui.ArtistScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.R;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.service.ArtistTourService;
import fm.gigbeat.android.ui.widget.ArtistAdapter;
import fm.gigbeat.android.ui.widget.EndlessArtistAdapter;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.StandInServers;

@RunWith(GigbeatTestRunner.class)
public class ArtistSearchTest {

    /**
     * Robolectric's application, used for the package manager, strings, the content resolver and
     * the shadow that records started services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Each test starts StandInServers before any screen is built, because the screens load
        // their results as soon as they are set up.
        StandInServers.start();
        // AsyncTasks are made to run their work inline on the calling thread instead of on an
        // executor pool, so queued loads do not wait for another thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * The system's part of a search: the screen's default searchable names the activity whose
     * searchable xml the search box shows, and a query goes to it as ACTION_SEARCH.
     */
    private Intent searchFrom(Class<?> screen, String query) throws Exception {
        PackageManager pm = app.getPackageManager();
        ActivityInfo from = pm.getActivityInfo(new ComponentName(app, screen), PackageManager.GET_META_DATA);
        // The default_searchable value is joined straight onto the package name, so the manifest
        // must give it in the relative form beginning with a dot.
        ComponentName searchable = new ComponentName(app, app.getPackageName() + from.metaData.getString("android.app.default_searchable"));
        // Parses the searchable xml that the target activity's meta-data points to; the hint and
        // the search activity below are read from it.
        SearchableInfo info = SearchableInfo.getActivityMetaData(app, pm.getActivityInfo(searchable, PackageManager.GET_META_DATA), 0);
        assertEquals("Search for an artist", app.getString(info.getHintId()));
        Intent search = new Intent(Intent.ACTION_SEARCH).setComponent(info.getSearchActivity()).putExtra(SearchManager.QUERY, query);
        // Exactly one activity must resolve the addressed ACTION_SEARCH intent, which proves the
        // manifest declares the search activity that the searchable xml names.
        assertEquals(1, pm.queryIntentActivities(new Intent(Intent.ACTION_SEARCH).setComponent(info.getSearchActivity()), 0).size());
        return search;
    }

    private ArtistSearchFragment search(String query) throws Exception {
        // setup() takes the activity through create, start and resume with the search intent, so
        // the fragment has already started its query when this returns.
        ArtistSearchActivity activity = Robolectric.buildActivity(ArtistSearchActivity.class, searchFrom(ArtistsActivity.class, query)).setup().get();
        // The action bar title is expected to show the raw query text.
        assertEquals(query, activity.getActionBar().getTitle());
        return (ArtistSearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.search_fragment);
    }

    /** The list's adapter once the loading row is gone. */
    private static EndlessArtistAdapter results(ArtistSearchFragment fragment) {
        // The list view is read once; the lambda below re-reads its adapter on every poll because
        // the adapter is swapped when results arrive.
        ListView list = fragment.getListView();
        // Ready means an EndlessArtistAdapter whose count equals its wrapped adapter's count. With
        // five results and a loading row, for example, 6 differs from 5 and the poll keeps
        // waiting.
        waitFor(() -> list.getAdapter() instanceof EndlessArtistAdapter
                && list.getAdapter().getCount() == ((EndlessArtistAdapter) list.getAdapter()).getWrappedAdapter().getCount());
        return (EndlessArtistAdapter) list.getAdapter();
    }

    private static Cursor stored(String songkickId) {
        // The tests read columns by index, so this projection order matters: 0 name, 1
        // sync_account, 2 is_gigbeat, 3 is_recommendation, 4 on_tour_until. Each caller closes the
        // cursor it gets.
        return RuntimeEnvironment.getApplication().getContentResolver().query(GigbeatContract.Artists.CONTENT_URI,
                new String[] { "name", "sync_account", "is_gigbeat", "is_recommendation", "on_tour_until" }, "songkick_id=?", new String[] { songkickId }, null);
    }

    @Test
    public void addOpensTheSearchAndAStarStoresTheArtistAndFollowsItsTour() throws Exception {
        ArtistsActivity artists = Robolectric.buildActivity(ArtistsActivity.class).setup().get();
        // clickMenuItem returns true only when the activity handled the add item.
        assertTrue(shadowOf(artists).clickMenuItem(R.id.menu_add));

        ArtistSearchFragment fragment = search("house");
        EndlessArtistAdapter results = results(fragment);
        ListView list = fragment.getListView();
        // texts gives a row's text views in order: index 0 is the artist name and index 1 is the
        // tour line.
        assertEquals("Beach House", texts(results.getView(0, null, list)).get(0));
        assertEquals("The House of Love", texts(results.getView(1, null, list)).get(0));
        assertTrue(texts(results.getView(0, null, list)).get(1).startsWith("On tour until: "));
        assertEquals("Not currently on tour", texts(results.getView(1, null, list)).get(1));

        // One row view is kept and clicked twice, so the second click acts on the starred state
        // the first click left.
        View row = results.getView(0, null, list);
        row.findViewById(R.id.fav_indicator_view).performClick();
        // The star's work is posted to the main looper, so it is idled before the provider is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Cursor c = stored("1006");
        assertTrue(c.moveToFirst());
        assertEquals("Beach House", c.getString(0));
        // Starring stores the artist with sync_account 1 and is_gigbeat 1, and an on_tour_until in
        // the future for Beach House, the touring result.
        assertEquals(1, c.getInt(1));
        assertEquals(1, c.getInt(2));
        assertTrue(c.getLong(4) > System.currentTimeMillis());
        c.close();
        // Storing a starred artist starts ArtistTourService with the Songkick id in its id extra.
        Intent tour = shadowOf(app).getNextStartedService();
        assertEquals(ArtistTourService.class.getName(), tour.getComponent().getClassName());
        assertEquals("1006", tour.getStringExtra("id"));

        // Unstarring deletes it; the tour is not asked for.
        row.findViewById(R.id.fav_indicator_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        c = stored("1006");
        assertEquals(0, c.getCount());
        c.close();
        // null here shows the unstar click started no further service after the one consumed
        // above.
        assertNull(shadowOf(app).getNextStartedService());

        // A tapped result opens the artist.
        list.performItemClick(null, 0, 0);
        // The started activity is read from the fragment's host activity, which is the search
        // activity and not the ArtistsActivity that opened it.
        Intent detail = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(ArtistDetailActivity.class.getName(), detail.getComponent().getClassName());
    }

    @Test
    public void resultsPageOnUntilAShortPageAndStoredArtistsShowStarred() throws Exception {
        // Radiohead is stored before the search so its result row can be checked for the active
        // star.
        artist("Radiohead", 1001, null, 1, false, false);
        ArtistSearchFragment fragment = search("a");
        ListView list = fragment.getListView();
        // More than five rows means the first page of five plus the loading row appended below it.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 5);
        // The loading row below the first five asks for the next page, as scrolling to it does.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        EndlessArtistAdapter results = results(fragment);

        // Seven results are five from the first page and two from the second; the short second
        // page ends paging, so no loading row follows it.
        assertEquals(7, results.getCount());
        assertEquals("Caribou", ((ArtistAdapter) results.getWrappedAdapter()).getItem(6).getDisplayName());
        assertTrue(rows(results, list).get(0).startsWith("Radiohead"));
        // A result whose artist is already stored gets the active star drawable, checked through
        // the resource id it was created from.
        assertEquals(R.drawable.ic_list_star_active_dark,
                shadowOf(((android.widget.ImageView) results.getView(0, null, list).findViewById(R.id.fav_indicator_view)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void noResultsAndNoNetworkShowTheirStates() throws Exception {
        ArtistSearchFragment fragment = search("zzz");
        // results also returns for an empty answer, because an empty wrapped adapter with no
        // loading row has equal counts, 0 and 0.
        results(fragment);
        View root = fragment.getView();
        assertEquals(0, fragment.getListView().getAdapter().getCount());
        // With no rows the list is hidden and the empty view takes its place.
        assertEquals(View.GONE, fragment.getListView().getVisibility());
        assertEquals("No artists found", ((TextView) root.findViewById(R.id.empty_list_text_view)).getText().toString());
        assertEquals(View.GONE, root.findViewById(R.id.empty_no_network_ill).getVisibility());

        // A null active network makes the screen see no connection; a second search is then built
        // with the same query.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        root = search("zzz").getView();
        assertEquals("No network connection.", ((TextView) root.findViewById(R.id.empty_list_text_view)).getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.empty_no_network_ill).getVisibility());
        // Offline, the network illustration is shown in place of the ordinary empty illustration
        // container.
        assertEquals(View.GONE, root.findViewById(R.id.empty_ill_container).getVisibility());
    }

    @Test
    public void aStarredRecommendationBecomesAFavoriteAndFollowsItsTour() throws Exception {
        // Caribou is stored as a recommendation, so the search shows it unstarred, and starring it
        // finds the row already there.
        artist("Caribou", 1009, null, 1, false, true);
        ArtistSearchFragment fragment = search("caribou");
        EndlessArtistAdapter results = results(fragment);

        // The click goes to the star inside the first result row, as in the first test.
        results.getView(0, null, fragment.getListView()).findViewById(R.id.fav_indicator_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Starring a stored recommendation still starts the tour service for its id.
        assertEquals("1009", shadowOf(app).getNextStartedService().getStringExtra("id"));
        Cursor c = stored("1009");
        // Count 1 shows the existing row was reused and not duplicated, and 0 in column 3 shows
        // is_recommendation was cleared; -1 would mean the row was missing.
        assertEquals(Arrays.asList(1, 0), Arrays.asList(c.getCount(), c.moveToFirst() ? c.getInt(3) : -1));
        c.close();
    }
}
