/*
 * Backs one page of a three-page artist pager, chosen by the "num" argument: artists in the metro
 * area (PAGE_LEFT), tracked artists (PAGE_CENTER) or recommendations (PAGE_RIGHT). onCreate builds
 * the image loaders and query handler and starts the page's query at once. reloadFromArguments
 * builds the selection, and onQueryComplete installs or updates the ArtistListAdapter and
 * refreshes the empty view. A long press offers deletion, which ArtistDeleteTask runs off the main
 * thread; its completion listener reruns the page's query. A tap packs the row into an Artist and
 * opens the detail screen through the host BaseActivity.
 */
package fm.gigbeat.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.account.LastfmLoginActivity;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.ui.tablet.ArtistPaneActivity;
import fm.gigbeat.android.ui.widget.ArtistListAdapter;
import fm.gigbeat.android.ui.widget.ImageLoader;
import fm.gigbeat.android.ui.widget.RemoteImageLoader;
import fm.gigbeat.android.util.NotifyingAsyncQueryHandler;

import java.lang.ref.WeakReference;
import java.util.Date;

public class ArtistPageFragment extends ListFragment implements NotifyingAsyncQueryHandler.AsyncQueryListener {

    /**
     * Page indices passed to newInstance; they decide the query, the empty-view content and the
     * extras added on a tap.
     */
    public static final int PAGE_LEFT = 0;
    public static final int PAGE_CENTER = 1;
    public static final int PAGE_RIGHT = 2;
    
    /**
     * Item id of the single context-menu entry.
     */
    private static final int MENU_DELETE = 1;
    
    private int mNum;
    private int mSelectedItem = -1;
    /**
     * Set by scrollToItem and never cleared here, so every completed query scrolls back to this
     * artist.
     */
    private Artist mScrollToArtist;
    
    private Button mEmptyButtonView;
    private ImageView mEmptyIllView;
    private TextView mEmptyTextView;

    /**
     * The cursor the activity currently manages; replaced on each query result.
     */
    private Cursor mCursor;
    private ArtistListAdapter mAdapter;
    
    private ImageLoader mImageLoader;
    private RemoteImageLoader mRemoteImageLoader;
    private NotifyingAsyncQueryHandler mQueryHandler;
    
    /**
     * Runs after a delete has finished and the list cursor was requeried, and starts this page's
     * query again.
     */
    protected ArtistDeleteTask.OnDeleteCompletedListener mListener = new ArtistDeleteTask.OnDeleteCompletedListener() {
        
        @Override
        public void onDeleteCompleted() {
            reloadFromArguments(getArguments());
        }
    };
    
    /**
     * Create a new instance of ArtistPageFragment, providing "num"
     * as an argument.
     */
    static ArtistPageFragment newInstance(int num) {
        ArtistPageFragment f = new ArtistPageFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);

        return f;
    }

    /**
     * When creating, retrieve this instance's number from its arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the page falls back to PAGE_CENTER.
        mNum = getArguments() != null ? getArguments().getInt("num") : PAGE_CENTER;
        // Both loaders use bg_preview_loading as their placeholder; only mImageLoader is paused,
        // resumed and stopped with the fragment lifecycle below.
        mImageLoader = new ImageLoader(getActivity(), R.drawable.bg_preview_loading);
        mRemoteImageLoader = new RemoteImageLoader(getActivity(), R.drawable.bg_preview_loading);
        mQueryHandler = new NotifyingAsyncQueryHandler(getActivity().getContentResolver(), this);
        
        // The query starts before any view exists, so its result may arrive before onCreateView;
        // onQueryComplete checks mEmptyTextView for null before touching the empty view.
        reloadFromArguments(getArguments());
    }
    
    @Override
    public void onResume() {
        super.onResume();
        mImageLoader.resume();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        mImageLoader.pause();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the image loader when the fragment is destroyed.
        mImageLoader.stop();
    }

    /**
     * Inflates the list and sets up the empty view for this page.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_list, container, false);

        mEmptyTextView = (TextView) v.findViewById(R.id.empty_list_text_view);
        mEmptyButtonView = (Button) v.findViewById(R.id.empty_list_button);
        mEmptyIllView = (ImageView) v.findViewById(R.id.empty_ill_view);
        
        Bitmap bg;
        BitmapDrawable bgDrawable;
        bg = BitmapFactory.decodeResource(getResources(), R.drawable.header_pattern_img);
        bgDrawable = new BitmapDrawable(getResources(), bg);
        // Repeats the pattern bitmap in both directions to fill the area behind the empty-state
        // illustration.
        bgDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        v.findViewById(R.id.empty_ill_container).setBackgroundDrawable(bgDrawable);

        /* Set custom typefaces */
        Typeface tfRoboto = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");
        mEmptyTextView.setTypeface(tfRoboto);
        mEmptyTextView.setText(R.string.empty_list_loading);
        
        // Exactly one of the three blocks below matches a valid page. onQueryComplete sets most of
        // the same empty state again after every result.
        if (mNum == PAGE_RIGHT) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            mEmptyIllView.setImageResource(R.drawable.ill_lastfm);
            // An empty stored login, which is also the default when the key is missing, leads to
            // the login instructions and a button that opens LastfmLoginActivity.
            String lastfmUsername = preferences.getString("lastfm.login", "");
            if (lastfmUsername.equals("")) {
                mEmptyTextView.setText(R.string.empty_instructions_lastfm);
                mEmptyButtonView.setVisibility(View.VISIBLE);
                mEmptyButtonView.setText(R.string.empty_login_lastfm_button);
                mEmptyButtonView.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), LastfmLoginActivity.class);
                        getActivity().startActivity(intent);
                    }
                });
            } else {
                mEmptyTextView.setText(R.string.empty_artist_recommended);
                mEmptyButtonView.setVisibility(View.GONE);
            }
        }
        if (mNum == PAGE_LEFT) {
            mEmptyTextView.setText(R.string.empty_instructions_near);
            mEmptyIllView.setImageResource(R.drawable.ill_location);
            mEmptyButtonView.setText(R.string.empty_button_near);
            mEmptyButtonView.setVisibility(View.VISIBLE);
            mEmptyButtonView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), LocationActivity.class);
                    getActivity().startActivity(intent);
                }
            });
        }
        if (mNum == PAGE_CENTER) {
            mEmptyIllView.setImageResource(R.drawable.ill_event);
            mEmptyTextView.setText(R.string.empty_instructions_artists);
            mEmptyButtonView.setText(R.string.empty_button_artists);
            mEmptyButtonView.setVisibility(View.VISIBLE);
            mEmptyButtonView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), SettingsActivity.class);
                    getActivity().startActivity(intent);
                }
            });
        }

        return v;
    }
    
    /**
     * Only works once the list view exists, since getListView throws before onCreateView has
     * produced it.
     */
    public void setBackgroundColor(int color) {
        getListView().setBackgroundColor(color);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setCacheColorHint(0);
        getListView().setDivider(getActivity().getResources().getDrawable(R.drawable.list_divider));
        // Long presses on rows now open the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The cast holds because only the list view is registered for context menus.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // Moves the adapter cursor to the pressed row so the name and songkick_id below come from
        // it; the cursor is left at that position.
        mAdapter.getCursor().moveToPosition(info.position);
        /* Get this Artists name from the cursor */
        menu.setHeaderTitle(mAdapter.getCursor().getString(mAdapter.getCursor().getColumnIndex("name")));
        // The artist's songkick_id is carried as the menu item's group id; onContextItemSelected
        // reads it back from getGroupId to choose what to delete.
        menu.add(
                mAdapter.getCursor().getInt(mAdapter.getCursor().getColumnIndex("songkick_id")),
                MENU_DELETE, 0, getActivity().getString(R.string.menu_artist_delete));
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret = true;
        // Each page of the pager is asked in turn; only the page whose list was long-pressed acts.
        if (((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).targetView.getParent() != getListView()) {
            return false;
        }
        
        switch (item.getItemId()) {
        case MENU_DELETE:
            ArtistDeleteTask task = new ArtistDeleteTask(getListView());
            task.setOnDeleteCompletedListener(mListener);
            // The group id set in onCreateContextMenu is the artist's songkick_id, passed as a
            // string so the task can delete that artist's events and row.
            task.execute(String.valueOf(item.getGroupId()));
            break;
        default:
            // Unknown items return false so other handlers can take them.
            ret = false;
            break;
        }
        
        return ret;
    }

    /**
     * Recreates the adapter's query for this page.
     */
    public void reloadFromArguments(Bundle args) {
        // Releases the old cursor from activity management before a new query. The adapter keeps
        // using it until onQueryComplete swaps in the result.
        if (mCursor != null) {
            getActivity().stopManagingCursor(mCursor);
            mCursor = null;
        }
        
        // The selection depends only on mNum and the hide-artists preference.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        String sortOrder;
                
        String where = "is_recommendation = 0";
        
        // Sort by artist name
        sortOrder = "name ASC";

        // Hiding keeps only artists whose tour ends after one day ago. At 1,700,000,000,000 ms,
        // for example, the cutoff literal is '1699913600000'.
        if (preferences.getBoolean("preference_hide_artists", false)) {
            where += " AND on_tour_until != '' AND on_tour_until > '" + (System.currentTimeMillis() - 24*60*60*1000L) + "'";
        }

        switch (mNum) {
        // The left page uses a fixed selection, so the hide-artists preference does not affect it.
        case PAGE_LEFT:            
            mQueryHandler.startQuery(1,
                    null,
                    GigbeatContract.Artists.CONTENT_URI,
                    null,
                    "in_metro_area = 1 AND is_recommendation = 0",
                    null,
                    sortOrder);
            break;
        case PAGE_CENTER:
            mQueryHandler.startQuery(1,
                    null,
                    GigbeatContract.Artists.CONTENT_URI,
                    null,
                    where,
                    null,
                    sortOrder);
            break;
        // Recommendations replace the base selection. Here hiding only requires a non-empty
        // on_tour_until, with no date bound. All branches use token 1 and sort by name ascending,
        // and an mNum outside 0 to 2 starts no query.
        case PAGE_RIGHT:
            where = "is_recommendation = 1";
            
            if (preferences.getBoolean("preference_hide_artists", false)) {
                where += " AND on_tour_until != ''";
            }

            mQueryHandler.startQuery(1,
                    null,
                    GigbeatContract.Artists.CONTENT_URI,
                    null,
                    where,
                    null,
                    sortOrder);
            break;
        }        
    }
    
    public void scrollToItem(Artist artist) {
        mScrollToArtist = artist;
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        /* Get the data from the adapter to pass to the next activity */
        Cursor cursor = mAdapter.getCursor();
        // Positions the adapter cursor on the tapped row before its columns are read.
        cursor.moveToPosition(position);
        
        // Every artist opened from this list gets billing index 0.
        int billingIndex = 0;
        
        Artist artist = new Artist();
        artist.setAvatarUrl(cursor.getString(cursor.getColumnIndex("thumbnail")));
        artist.setDisplayName(cursor.getString(cursor.getColumnIndex("name")));
        artist.setId(cursor.getString(cursor.getColumnIndex("songkick_id")));
        artist.setOnTourUntil(new Date(cursor.getLong(cursor.getColumnIndex("on_tour_until"))));
        final int isGigbeat = cursor.getInt(cursor.getColumnIndex("is_gigbeat"));
        Log.d("Gigbeat", "Is Gigbeat: " + isGigbeat);
        // Only a stored value of 1 marks a Gigbeat artist; any other value gives false.
        artist.setIsGigbeat(isGigbeat == 1);
        artist.setBillingIndex(billingIndex);

        // The host must be a BaseActivity, whose openActivityOrFragment decides how this intent is
        // shown.
        Intent intent = new Intent(getActivity(), ArtistDetailActivity.class);
        intent.putExtra("artist", artist);

        // Only taps on the metro-area page add the filterNear extra.
        if (mNum == PAGE_LEFT) {
            intent.putExtra("filterNear", true);
        }
        // In the tablet pane, the detail is opened without its header and on a fixed dark color,
        // and the pane's title and photos are set from this artist.
        if (getActivity() instanceof ArtistPaneActivity) {
        	intent.putExtra("header", false);
        	intent.putExtra("color", "#1a1a1a");
        	((ArtistPaneActivity) getActivity()).setArtistName(artist.getDisplayName());
        	((ArtistPaneActivity) getActivity()).setArtistPhotos(artist.getDisplayName(), artist.getPhotoOne(), artist.getPhotoTwo());
        }
        ((BaseActivity) getActivity()).openActivityOrFragment(intent);
    }
    
    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // A null cursor or a detached fragment drops the result; nothing is managed or displayed.
        if (cursor == null || getActivity() == null) return;    // no cursor or activity died
        
        mCursor = cursor;
        getActivity().startManagingCursor(mCursor);

        // Later results switch the existing adapter to the new cursor and keep its loaders. The
        // first result builds the adapter and wires both image loaders into it.
        if (mAdapter != null) {
            mAdapter.changeCursor(mCursor);
            mAdapter.notifyDataSetChanged();
            mAdapter.getCursor().requery();
        } else {
            mAdapter = new ArtistListAdapter(getActivity(), mCursor);
            mAdapter.setImageLoader(mImageLoader);
            mAdapter.setRemoteImageLoader(mRemoteImageLoader);
        }
        
        if (mNum == PAGE_LEFT) {
            // The metro-area page turns off the adapter's in-area display, since its selection
            // already limits rows to in_metro_area = 1.
            mAdapter.setShouldShowInArea(false);
        }
        
        // Set on every result, so the list always shows the current adapter.
        setListAdapter(mAdapter);
        
        if (mScrollToArtist != null) {
            // Scrolls to whatever position the adapter reports for the stored artist.
            getListView().smoothScrollToPosition(mAdapter.getItemPosition(mScrollToArtist));
        }

        // Null until onCreateView has run. After that, the empty state is reset for each page as
        // in onCreateView, except that the right page only changes its text when a login is stored
        // and leaves the button untouched.
        if (mEmptyTextView != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

            switch (mNum) {
            case PAGE_LEFT:
                mEmptyTextView.setText(R.string.empty_instructions_near);
                mEmptyIllView.setImageResource(R.drawable.ill_location);
                mEmptyButtonView.setText(R.string.empty_button_near);
                mEmptyButtonView.setVisibility(View.VISIBLE);
                mEmptyButtonView.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), LocationActivity.class);
                        getActivity().startActivity(intent);
                    }
                });
                break;
            case PAGE_CENTER:
                mEmptyIllView.setImageResource(R.drawable.ill_event);
                mEmptyTextView.setText(R.string.empty_instructions_artists);
                mEmptyButtonView.setText(R.string.empty_button_artists);
                mEmptyButtonView.setVisibility(View.VISIBLE);
                mEmptyButtonView.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), SettingsActivity.class);
                        getActivity().startActivity(intent);
                    }
                });
                break;
            case PAGE_RIGHT:
                mEmptyIllView.setImageResource(R.drawable.ill_lastfm);
                String lastfmUsername = prefs.getString("lastfm.login", "");
                if (!lastfmUsername.equals("")) {
                    mEmptyTextView.setText(R.string.empty_artist_recommended);
                }
                break;
            
            }
        }
    }
    
    /**
     * Deletes one artist and its events on a background thread. It holds the list only weakly, so
     * a discarded list view is not kept alive while the task runs.
     */
    static class ArtistDeleteTask extends AsyncTask<String, Void, Cursor> {
        
        public interface OnDeleteCompletedListener {
            public void onDeleteCompleted();
        }
        
        /**
         * Both background and post-execute steps do nothing if this reference has been cleared.
         */
        private WeakReference<ListView> mViewRef;
        
        private OnDeleteCompletedListener mListener;
        
        public ArtistDeleteTask(ListView view) {
            mViewRef = new WeakReference<ListView>(view);
        }
        
        public void setOnDeleteCompletedListener(OnDeleteCompletedListener listener) {
            mListener = listener;
        }

        @Override
        protected Cursor doInBackground(String... params) {
            Cursor c = null;
            // If the list was collected, no delete runs and null is returned.
            ListView view = mViewRef.get();
            if (view != null) {
                Context context = view.getContext();
                // Events are deleted first by artist_id, then the artist row by songkick_id, both
                // matched to the same id.
                context.getContentResolver().delete(GigbeatContract.Events.CONTENT_URI, "artist_id=?", new String[]{params[0]});
                context.getContentResolver().delete(GigbeatContract.Artists.CONTENT_URI, "songkick_id=?", new String[]{params[0]});
                c = context.getContentResolver().query(
                        GigbeatContract.Artists.CONTENT_URI, null, null, null, null);
            }
            return c;
        }
        
        @Override
        protected void onPostExecute(Cursor c) {
            // When the list is gone, neither the requery nor the listener runs.
            ListView view = mViewRef.get();
            if (view != null) {
                // The adapter currently on the list must be an ArtistListAdapter; its cursor is
                // requeried before the listener is told.
                ArtistListAdapter adapter = (ArtistListAdapter) view.getAdapter();
                adapter.getCursor().requery();
                if (mListener != null) {
                    mListener.onDeleteCompleted();
                }
            }
        }
    }
}
