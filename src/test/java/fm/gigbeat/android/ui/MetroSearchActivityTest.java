/*
 * Opens the city search screen with an ACTION_SEARCH intent that carries the query. It waits for
 * the search fragment's list to fill through its endless adapter, then checks the results, the
 * empty-list text and the event screen a tapped city opens. The last test takes the network away
 * and starts the screen with no search intent.
 */
package fm.gigbeat.android.ui;

import static fm.gigbeat.android.ui.LocationActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.R;
import fm.gigbeat.android.songkick.Metro;
import fm.gigbeat.android.ui.widget.EndlessMetroAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServers;

@RunWith(GigbeatTestRunner.class)
public class MetroSearchActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServers() {
        StandInServers.start();
    }

    /**
     * ACTION_SEARCH with SearchManager.QUERY is the form in which the platform delivers a search.
     * setClass points the intent straight at this activity, so no intent resolution is needed.
     */
    private MetroSearchActivity search(String query) {
        return Robolectric.buildActivity(MetroSearchActivity.class, new Intent(Intent.ACTION_SEARCH)
                .setClass(app, MetroSearchActivity.class).putExtra(SearchManager.QUERY, query)).setup().get();
    }

    private static ListView list(MetroSearchActivity activity) {
        return ((MetroSearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.search_fragment)).getListView();
    }

    private static String emptyText(MetroSearchActivity activity) {
        return ((TextView) activity.findViewById(R.id.empty_list_text_view)).getText().toString();
    }

    @Test
    public void theCitiesFoundOpenTheirEvents() throws Exception {
        MetroSearchActivity activity = search("an");
        assertEquals("an", activity.getActionBar().getTitle());
        ListView list = list(activity);
        // The null check comes first, since the list may have no adapter until results arrive.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        // Items are read from the wrapped adapter, so positions 0 and 2 are result cities and not
        // the endless adapter's own row.
        ListAdapter metros = ((EndlessMetroAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals("Manchester", ((Metro) metros.getItem(0)).getDisplayName());
        assertEquals("SF Bay Area, CA", ((Metro) metros.getItem(2)).getDisplayName());

        // Position 1 with id 1 is the second city found; the started intent must carry metro id
        // 503.
        list.performItemClick(null, 1, 1);
        Intent events = shadowOf(activity).getNextStartedActivity();
        assertEquals(MetroEventListActivity.class.getName(), events.getComponent().getClassName());
        assertEquals("503", ((Metro) events.getParcelableExtra("metro")).getMetroId());
    }

    @Test
    public void nothingFoundSaysSo() throws Exception {
        MetroSearchActivity activity = search("Atlantis");
        ListView list = list(activity);
        // Zero rows on the outer adapter, with the empty view showing the no-results string.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 0);
        assertEquals(activity.getString(R.string.empty_no_results_found), emptyText(activity));
    }

    @Test
    public void offlineItSaysSoAndWithoutASearchItCloses() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active NetworkInfo is how the Robolectric ConnectivityManager shadow reports no
        // connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Built without an intent, so there is no query; both the no-network text and a finishing
        // activity are expected.
        MetroSearchActivity offline = Robolectric.buildActivity(MetroSearchActivity.class).setup().get();
        assertEquals(offline.getString(R.string.empty_no_network), emptyText(offline));
        assertTrue(offline.isFinishing());
    }
}
