/*
 * Shows three horizontal artist galleries on a tablet dashboard and opens an artist pane when an
 * artist is tapped. onCreate starts a background task that downloads one JSON document and parses
 * three artist arrays from it. When the task finishes, it hands the arrays on the main thread to
 * mDashboardListener. If the fragment is still attached, that listener calls populateDashboard,
 * which builds one adapter per gallery. populateDashboard uses the list views directly, so
 * onCreateView must have bound them by then. Each gallery's click listener reads the tapped artist
 * back from that gallery's own adapter.
 */
package fm.gigbeat.android.ui.tablet;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.net.HttpResponseException;
import fm.gigbeat.android.net.HttpUtils;
import fm.gigbeat.android.parser.GigbeatParser;
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.ui.widget.ArtistGalleryAdapter;
import fm.gigbeat.android.ui.widget.HorizontalListView;
import fm.gigbeat.android.ui.widget.ImageLoader;
import fm.gigbeat.android.ui.widget.RemoteImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for browsing the dashboard which includes featured, popular and recent artists.
 */
public class EnhancedDashboardFragment extends Fragment {

    /**
     * Horizontal gallery of featured artists.
     */
    private HorizontalListView mFeaturedList;

    /**
     * Horizontal gallery of popular artists.
     */
    private HorizontalListView mPopularList;

    /**
     * Horizontal gallery of recent artists.
     */
    private HorizontalListView mRecentList;

    /**
     * Adapter for the featured artists gallery.
     */
    private ArtistGalleryAdapter mFeaturedAdapter;

    /**
     * Adapter for the popular artists gallery.
     */
    private ArtistGalleryAdapter mPopularAdapter;

    /**
     * Adapter for the recent artists gallery.
     */
    private ArtistGalleryAdapter mRecentAdapter;

    /**
     * Listener for handling clicks on featured artists.
     */
    AdapterView.OnItemClickListener mFeaturedListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // populateDashboard assigns mFeaturedAdapter before it attaches this listener, so the
            // adapter is already set whenever a click arrives here.
            launchArtistScreen(mFeaturedAdapter, pos);
        }
    };

    /**
     * Listener for handling clicks on popular artists.
     */
    AdapterView.OnItemClickListener mPopularListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            launchArtistScreen(mPopularAdapter, pos);
        }
    };

    /**
     * Listener for handling clicks on recent artists.
     */
    AdapterView.OnItemClickListener mRecentListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            launchArtistScreen(mRecentAdapter, pos);
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mDashboardListener is a field initializer, so it is set before onCreate runs. The
        // download runs once per fragment instance, so recreating only the view does not fetch the
        // dashboard again.
        DashboardAsyncLoader loader = new DashboardAsyncLoader(mDashboardListener);
        loader.execute();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_enhanced_dashboard, container, false);
        // The light face is applied to all three section labels below.
        Typeface tfRobotoLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
        Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");

        TextView section = (TextView) view.findViewById(R.id.label_featured);
        section.setTypeface(tfRobotoLight);

        section = (TextView) view.findViewById(R.id.label_popular);
        section.setTypeface(tfRobotoLight);

        section = (TextView) view.findViewById(R.id.label_recent);
        section.setTypeface(tfRobotoLight);

        // These are the three views that populateDashboard later gives listeners and adapters.
        mFeaturedList = (HorizontalListView) view.findViewById(R.id.gallery_featured);
        mPopularList = (HorizontalListView) view.findViewById(R.id.gallery_popular);
        mRecentList = (HorizontalListView) view.findViewById(R.id.gallery_recent);

        return view;
    }

    /**
     * Each gallery gets its own ImageLoader and RemoteImageLoader pair, and both use the same
     * loading placeholder. If the download or parse failed, an argument can be null, and it is
     * passed to setArtists unchanged.
     */
    protected void populateDashboard(Artist[] featuredArtists, Artist[] popularArtists, Artist[] recentArtists) {
        // Create adapters for rendering artist lists.
        ImageLoader featuredImageLoader = new ImageLoader(getActivity(), R.drawable.bg_preview_loading);
        ImageLoader popularImageLoader = new ImageLoader(getActivity(), R.drawable.bg_preview_loading);
        ImageLoader recentImageLoader = new ImageLoader(getActivity(), R.drawable.bg_preview_loading);

        RemoteImageLoader featuredRemoteLoader = new RemoteImageLoader(getActivity(), R.drawable.bg_preview_loading);
        RemoteImageLoader popularRemoteLoader = new RemoteImageLoader(getActivity(), R.drawable.bg_preview_loading);
        RemoteImageLoader recentRemoteLoader = new RemoteImageLoader(getActivity(), R.drawable.bg_preview_loading);

        mFeaturedAdapter = new ArtistGalleryAdapter(getActivity(), featuredImageLoader, featuredRemoteLoader);
        mPopularAdapter = new ArtistGalleryAdapter(getActivity(), popularImageLoader, popularRemoteLoader);
        mRecentAdapter = new ArtistGalleryAdapter(getActivity(), recentImageLoader, recentRemoteLoader);

        mFeaturedAdapter.setArtists(featuredArtists);
        mPopularAdapter.setArtists(popularArtists);
        mRecentAdapter.setArtists(recentArtists);
        // Only the featured gallery's adapter gets the featured flag; the other two keep their
        // defaults.
        mFeaturedAdapter.setFeaturedGallery(true);

        // Attach listeners.
        mFeaturedList.setOnItemClickListener(mFeaturedListener);
        mPopularList.setOnItemClickListener(mPopularListener);
        mRecentList.setOnItemClickListener(mRecentListener);

        // Connect adapters to the list views.
        mFeaturedList.setAdapter(mFeaturedAdapter);
        mPopularList.setAdapter(mPopularAdapter);
        mRecentList.setAdapter(mRecentAdapter);
    }

    /**
     * Listener interface for receiving async dashboard responses.
     */
    interface DashboardAsyncListener {
        /**
         * The arguments arrive in featured, popular, recent order. onPostExecute passes them in
         * that order, even though doInBackground parses recent first.
         */
        public void onDashboardDownloaded(Artist[] featuredArtists, Artist[] popularArtists, Artist[] recentArtists);
    }

    /**
     * Listener for updating the interface with dashboard contents.
     */
    DashboardAsyncListener mDashboardListener = new DashboardAsyncListener() {
        @Override
        public void onDashboardDownloaded(Artist[] featuredArtists, Artist[] popularArtists, Artist[] recentArtists) {
            // A download that ends after the fragment has left its activity is dropped.
            if (getActivity() != null) {
                populateDashboard(featuredArtists, popularArtists, recentArtists);
            }
        }
    };

    /**
     * Helper inner class for loading the dashboard asynchronously.
     */
    private static class DashboardAsyncLoader extends AsyncTask<Void, Void, Void> {
        /**
         * A single endpoint returns all three lists in one response.
         */
        private static final String DASHBOARD_API = "http://api.concerts.example/artists/dashboard.json";

        /**
         * doInBackground writes these arrays on a worker thread, and onPostExecute reads them on
         * the main thread after the task completes. Any array that was not parsed stays null.
         */
        private Artist[] mFeaturedArtists;
        private Artist[] mPopularArtists;
        private Artist[] mRecentArtists;

        /**
         * This is the fragment's anonymous listener, so the loader keeps a reference to the
         * fragment until the task ends.
         */
        private final DashboardAsyncListener mDashboardListener;

        /**
         * Constructor for building the loader.
         *
         * @param dashboardListener Listener which receives dashboard update results.
         */
        public DashboardAsyncLoader(DashboardAsyncListener dashboardListener) {
            mDashboardListener = dashboardListener;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected Void doInBackground(Void... args) {
            try {
                // A null body skips parsing and leaves all three arrays null. Only
                // HttpResponseException and JSONException are caught below.
                String responseBody = HttpUtils.openUrl(DASHBOARD_API, 1, Bundle.EMPTY);
                if(responseBody != null) {
                    JSONObject jsonResponse = new JSONObject(responseBody);
                    // The expected shape is {"artists": {"recent": [...], "featured": [...],
                    // "staff_picked": [...]}}. A missing "artists" key throws JSONException before
                    // any array is set.
                    JSONObject jsonArtists = jsonResponse.getJSONObject("artists");

                    // The arrays are parsed in the order recent, featured, staff_picked. If a
                    // later key fails, the earlier arrays stay set. For example, a response
                    // missing "featured" leaves recent filled and both featured and popular null.
                    mRecentArtists = GigbeatParser.parseArtists(jsonArtists.getJSONArray("recent"));
                    mFeaturedArtists = GigbeatParser.parseArtists(jsonArtists.getJSONArray("featured"));
                    // The popular gallery is filled from the "staff_picked" array, not from a key
                    // named popular.
                    mPopularArtists = GigbeatParser.parseArtists(jsonArtists.getJSONArray("staff_picked"));
                }
            } catch(HttpResponseException e) {
                Log.e("Showtime", "Error downloading the dashboard: " + e.toString());
            } catch(JSONException e) {
                Log.e("Showtime", "Error downloading the dashboard: " + e.toString());
            }

            // The parsed data is carried in the fields, so the task result is always null.
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPostExecute(Void arg) {
            // This runs on the main thread after doInBackground, whether the download succeeded or
            // not, so the listener can receive null arrays.
            mDashboardListener.onDashboardDownloaded(mFeaturedArtists, mPopularArtists, mRecentArtists);
        }
    }

    /**
     * Launches the artist pane activity for the artist at the given position.
     *
     * @param adapter Adapter holding the artists.
     * @param position Selected position in the adapter.
     */
    protected void launchArtistScreen(ArtistGalleryAdapter adapter, int position) {
        // position is the clicked index, and it comes from the gallery whose adapter the caller
        // passed in.
        Artist artist = adapter.getItem(position);
        Intent intent = new Intent(getActivity(), ArtistPaneActivity.class);
        intent.putExtra("artist", artist);
        // The artist pane is started from the host activity, with the Artist stored under the key
        // "artist".
        getActivity().startActivity(intent);
    }
}
