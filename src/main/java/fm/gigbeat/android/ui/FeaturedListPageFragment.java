/*
 * Shows one list page of featured artists, either staff picks or popular, chosen by the pageType
 * argument. onCreate starts a FeaturedDataSync task that downloads and parses the artist JSON off
 * the main thread and reads the ids of stored non-recommendation artists. On success it hands both
 * to mDownloadListener. The adapter, with an illustration header, is built from that data right
 * away if the view exists, or later in onActivityCreated. onStop detaches the adapter, onStart
 * reattaches it with its header, and a click opens the artist detail screen.
 */
package fm.gigbeat.android.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.net.HttpResponseException;
import fm.gigbeat.android.net.HttpUtils;
import fm.gigbeat.android.parser.GigbeatParser;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.ui.widget.ArtistAdapter;
import fm.gigbeat.android.ui.widget.RemoteImageLoader;
import fm.gigbeat.android.util.AnalyticsUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FeaturedListPageFragment extends ListFragment {

    private ArtistAdapter mAdapter;
    private RemoteImageLoader mRemoteLoader;
    private View mHeader;
    private Artist[] mArtists;
    /**
     * Ids of stored favorite artists; replaced by the list that the sync task delivers.
     */
    private ArrayList<String> mFavoriteArtists = new ArrayList<String>();
    private int mPageType;

    /**
     * Values match the pager positions; any type other than PAGE_RECENT gets the popular feed and
     * illustration.
     */
    public static final int PAGE_RECENT = 0;
    public static final int PAGE_POPULAR = 2;

    /** For the framework, which restores the page with the arguments the constructor below set. */
    public FeaturedListPageFragment() {
    }

    /**
     * Keeps the type in the field and in the arguments, and onCreate reads it back from the
     * arguments.
     */
    public FeaturedListPageFragment(int pageType) {
        mPageType = pageType;
        Bundle args = new Bundle();
        args.putInt("pageType", pageType);
        setArguments(args);
    }

    public interface OnDownloadCompleteListener {
        /** Called when the featured artists and the favorite artist ids are loaded. */
        public void onDownloadComplete(Artist[] artists, ArrayList<String> favorites);
    }

    /**
     * When a view already exists the adapter is built here. Otherwise (not yet created, or
     * destroyed by paging away or leaving) only the data is stored, and onActivityCreated builds
     * the adapter if the page gets a view again.
     */
    protected OnDownloadCompleteListener mDownloadListener = new OnDownloadCompleteListener() {
        @Override
        public void onDownloadComplete(Artist[] artists, ArrayList<String> favorites) {
            mArtists = artists;
            mFavoriteArtists = favorites;
            // The mAdapter check keeps a second delivery from adding another header and adapter.
            if(mAdapter == null && getView() != null) {
                buildAdapter(favorites);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading the argument here restores the type when the framework recreated the page
        // through the empty constructor.
        mPageType = getArguments().getInt("pageType");

        mRemoteLoader = new RemoteImageLoader(getActivity(), R.drawable.bg_preview_loading);
        // The download starts before any view exists, so its results may arrive before or after
        // onActivityCreated.
        FeaturedDataSync syncTask = new FeaturedDataSync(getActivity(), mDownloadListener);
        syncTask.execute(mPageType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_list, group, false);

        // The empty-state parts of the shared layout are hidden; this page shows only the list.
        View container = root.findViewById(R.id.empty_ill_container);
        container.setVisibility(View.GONE);

        View buttonContainer = root.findViewById(R.id.empty_button_container);
        buttonContainer.setVisibility(View.GONE);

        View noNetContainer = root.findViewById(R.id.empty_network_container);
        noNetContainer.setVisibility(View.GONE);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setCacheColorHint(0);
        getListView().setDivider(getActivity().getResources().getDrawable(R.drawable.list_divider));

        // Covers data that arrived before the view existed.
        if(mAdapter == null && mArtists != null) {
            buildAdapter(mFavoriteArtists);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Reattach the header and adapter that were detached in onStop
        if(getListAdapter() == null && mAdapter != null) {
            // The header count check avoids adding the header a second time when the list view
            // kept it across stop and start.
            if(mHeader != null && getListView().getHeaderViewsCount() == 0)
                getListView().addHeaderView(mHeader);
            setListAdapter(mAdapter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with onStart, which puts the adapter back.
        setListAdapter(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        mRemoteLoader.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mRemoteLoader.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mRemoteLoader.stop();
    }

    private void buildAdapter(ArrayList<String> favorites) {
        // Inflated against the list for its layout params but attached only by addHeaderView
        // below.
        mHeader = getActivity().getLayoutInflater().inflate(R.layout.list_header_illustration, getListView(), false);
        ImageView illView = (ImageView) mHeader.findViewById(R.id.list_header_ill);
        View illHeader = mHeader.findViewById(R.id.ill_header_container);
        if(illHeader != null) {
            Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.header_pattern_img);
            BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), bg);
            bgDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            illHeader.setBackgroundDrawable(bgDrawable);
        }
        if(mPageType == PAGE_RECENT)
            illView.setImageResource(R.drawable.ill_staffpicks);
        else
            illView.setImageResource(R.drawable.ill_popular);
        // Added before setListAdapter, the order older ListView versions require for header views.
        getListView().addHeaderView(mHeader);
        mAdapter = new ArtistAdapter(getActivity());
        mAdapter.setShouldShowTour(true);
        mAdapter.setRemoteImageLoader(mRemoteLoader);
        // Uses the field, which the listener has already set to the delivered favorites before
        // calling here.
        mAdapter.setFavorites(mFavoriteArtists);
        for(int i = 0; i < mArtists.length; i++)
            mAdapter.addArtist(mArtists[i]);
        setListAdapter(mAdapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Don't handle click if the header was selected
        if(position == 0)
            return;

        // Position 0 is the header, so list position 3 maps to adapter item 2.
        final Artist artist = mAdapter.getItem(position - 1);
        // analytics: track featuredClick
        AnalyticsUtils.getInstance(getActivity()).trackVariable(3, "featuredClick", artist.getDisplayName());
        final Intent intent = new Intent(getActivity(), ArtistDetailActivity.class);
        intent.putExtra("artist", artist);
        // Tells the detail screen that it was opened from a featured list.
        intent.putExtra("featuredClick", true);
        startActivity(intent);
    }

    /**
     * A static nested class, so it holds the context only through the weak reference.
     */
    static class FeaturedDataSync extends AsyncTask<Integer, Void, Boolean> {
        OnDownloadCompleteListener mListener;
        WeakReference<Context> mContextRef;
        Artist[] mArtists;
        ArrayList<String> mFavorites = new ArrayList<String>();

        public FeaturedDataSync(Context context, OnDownloadCompleteListener listener) {
            this.mListener = listener;
            mContextRef = new WeakReference<Context>(context);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // Popular is the default; only PAGE_RECENT switches to the staff-picks feed.
            String url = "http://featured.example/api/external/popular.json";
            if(params[0] == PAGE_RECENT)
                url = "http://featured.example/api/external/staff_picks.json";
            JSONObject results;
            try {
                // A null response skips the parsing and ends in a false result without an
                // exception.
                String jsonResponse = HttpUtils.openUrl(url, 1, Bundle.EMPTY);
                if(jsonResponse != null) {
                    results = new JSONObject(jsonResponse);

                    mArtists = GigbeatParser.parseFeaturedArtist(results.getJSONArray("artists"));

                    // get favorites
                    Context context = mContextRef.get();
                    if(context != null) {
                        // Rows with is_recommendation = 0 supply the favorite ids; the cursor is
                        // closed after the loop.
                        Cursor cur = context.getContentResolver().query(GigbeatContract.Artists.CONTENT_URI, null, "is_recommendation = 0", null, null);
                        if(cur != null) {
                            while(cur.moveToNext()) {
                                mFavorites.add(cur.getString(cur.getColumnIndex("songkick_id")));
                            }
                            cur.close();
                            Log.d("Gigbeat", "Added favorite artists.");
                        }
                    } else {
                        // With the context gone, favorites stay empty but the download still
                        // counts as success.
                        Log.d("Gigbeat", "Context is null?");
                    }

                    Log.d("Gigbeat", "Artists downloaded.");
                    return true;
                }
            } catch(HttpResponseException e) {
                Log.e("Gigbeat", "Error downloading featured artists: " + e.toString());
            } catch(JSONException e) {
                Log.e("Gigbeat", "Error parsing featured artists: " + e.toString());
            }
            // Reached on a null response or a caught HTTP or JSON error; onPostExecute then
            // notifies nobody.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs on the main thread, so the listener may build views.
            if(success) {
                if(mListener != null) {
                    mListener.onDownloadComplete(mArtists, mFavorites);
                }
            }
        }
    }
}
