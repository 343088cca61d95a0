/*
 * Loads artists from the provider's Artists table off the main thread and shows them in a grid,
 * opening ArtistPaneActivity for a clicked cell. queryForArtists builds a selection from the
 * fragment filter (all, recommended or nearby), an optional sync-account sub filter and the
 * hide-finished-tours preference, then starts a NotifyingAsyncQueryHandler query. onQueryComplete
 * receives the cursor, hands it to the activity's cursor management and swaps it into the adapter,
 * creating the adapter on the first result. The image loader is paused, resumed and stopped with
 * the fragment's lifecycle.
 */
package fm.gigbeat.android.ui.tablet;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.ui.widget.ArtistGridAdapter;
import fm.gigbeat.android.ui.widget.ImageLoader;
import fm.gigbeat.android.ui.widget.RemoteImageLoader;
import fm.gigbeat.android.util.NotifyingAsyncQueryHandler;

import java.util.Date;

public class ArtistGridFragment extends Fragment implements NotifyingAsyncQueryHandler.AsyncQueryListener {

	public static final String FILTER_KEY = "fm.gigbeat.android.extra.FILTER_ARTIST";
	public static final String SUB_FILTER_KEY = "fm.gigbeat.android.extra.SUB_FILTER_ARTIST";
	
	/**
	 * FILTER values choose which query queryForArtists starts.
	 */
	public static final int FILTER_ALL = 1;
	public static final int FILTER_RECOMMENDED = 2;
	public static final int FILTER_NEAR = 3;
	
	/**
	 * SUB_FILTER values are compared directly with the sync_account column. SUB_FILTER_ALL (-1)
	 * adds no sync_account term at all.
	 */
	public static final int SUB_FILTER_DEVICE = 1;
	public static final int SUB_FILTER_LASTFM =  2;
	public static final int SUB_FILTER_RDIO = 3;
	public static final int SUB_FILTER_SONGKICK = 4;
	public static final int SUB_FILTER_ALL = -1;
	
	private GridView mGridView;
	private ArtistGridAdapter mAdapter;
    private ImageLoader mImageLoader;
    private RemoteImageLoader mRemoteLoader;
	private Cursor mCursor;
	private NotifyingAsyncQueryHandler mQueryHandler;
	
	protected AdapterView.OnItemClickListener mListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The grid's position indexes the adapter's current cursor, and that row's columns are
			// copied into the Artist passed in the intent.
			final Cursor cursor = mAdapter.getCursor();
			cursor.moveToPosition(position);
			final Artist artist = new Artist();
			artist.setAvatarUrl(cursor.getString(cursor.getColumnIndex("thumbnail")));
			artist.setDisplayName(cursor.getString(cursor.getColumnIndex("name")));
			artist.setId(cursor.getString(cursor.getColumnIndex("songkick_id")));
			artist.setOnTourUntil(new Date(cursor.getLong(cursor.getColumnIndex("on_tour_until"))));
			artist.setBillingIndex(0);
			
			final Intent intent = new Intent(getActivity(), ArtistPaneActivity.class);
			intent.putExtra("artist", artist);
			getActivity().startActivity(intent);					
		}
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        mImageLoader = new ImageLoader(getActivity(), R.drawable.bg_preview_loading);
        mRemoteLoader = new RemoteImageLoader(getActivity(), R.drawable.bg_preview_loading);

        mQueryHandler = new NotifyingAsyncQueryHandler(getActivity().getContentResolver(), this);
        // The query starts before the view exists; its result reaches the grid later through
        // onQueryComplete. The fragment's own arguments supply the tab's filter.
        queryForArtists(getArguments());
        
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
		mImageLoader.stop();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_artist_grid, container, false);
		mGridView = (GridView)root.findViewById(R.id.artist_grid_view);
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	public void queryForArtists(Bundle args) {
		// Takes the previous cursor out of the activity's management before the new query replaces
		// it in onQueryComplete.
		if (mCursor != null) {
			getActivity().stopManagingCursor(mCursor);
			mCursor = null;
		}
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		String selection = "is_recommendation = 0";
		String sort = "name ASC";
		
		// Only keep artists whose tour ends no earlier than a day ago
		if (prefs.getBoolean("preference_hide_artists", false)) {
			// 24*60*60*1000 = 86,400,000 ms, so at a current time of 1,000,000,000,000 the bound
			// is 999,913,600,000.
			selection += " AND on_tour_until != '' AND on_tour_until > '" 
					+ (System.currentTimeMillis() - (24 * 60 * 60 * 1000)) +"'";
		}
		
		
		// With explicit args, FILTER_KEY defaults to FILTER_ALL. With null args, it is read from
		// the fragment's arguments with no default, so a missing key yields 0, which matches no
		// case and starts no query.
		int filterType = FILTER_ALL;
		if (args != null)
			filterType = args.getInt(FILTER_KEY, FILTER_ALL);
		if (args == null && getArguments() != null)
			filterType = getArguments().getInt(FILTER_KEY);
		
		switch (filterType) { 
			case FILTER_ALL:
				int subFilter;
				if (args != null) 
					subFilter = args.getInt(SUB_FILTER_KEY, SUB_FILTER_ALL);
				else
					subFilter = getArguments().getInt(SUB_FILTER_KEY, SUB_FILTER_ALL);
				
				// For example, sub filter 3 gives "is_recommendation = 0 AND sync_account = 3".
				// SUB_FILTER_ALL keeps only the recommendation and tour terms.
				if (subFilter != SUB_FILTER_ALL)
					selection += " AND sync_account = " + subFilter;
				// Every query uses token 1 and a null cookie, and onQueryComplete ignores both.
				mQueryHandler.startQuery(1, null, GigbeatContract.Artists.CONTENT_URI, null, selection, null, sort);
				break;
			case FILTER_RECOMMENDED:
				// The selection is replaced here, so the day-old time bound is dropped. With the
				// hide preference set, only a non-empty on_tour_until is required.
				selection = "is_recommendation = 1";
				if (prefs.getBoolean("preference_hide_artists", false)) {
					selection += " AND on_tour_until != ''";
				}
				mQueryHandler.startQuery(1, null, GigbeatContract.Artists.CONTENT_URI, null, selection, null, sort);
				break;
			case FILTER_NEAR:
				// The nearby query ignores both the sub filter and the hide preference.
				selection = "in_metro_area = 1 AND is_recommendation = 0";
				mQueryHandler.startQuery(1, null, GigbeatContract.Artists.CONTENT_URI, null, selection, null, sort);
				break;
		}
		
		
		
	}

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// A null cursor, or a fragment already detached from its activity, drops the result.
		if (cursor == null || getActivity() == null)
			return;
		
		mCursor = cursor;
		// The activity now manages this cursor's lifecycle, and the next queryForArtists call
		// undoes that before querying again.
		getActivity().startManagingCursor(mCursor);
		if (mAdapter != null) {
			mAdapter.changeCursor(mCursor);
			mAdapter.notifyDataSetChanged();
		} else {
			mAdapter = new ArtistGridAdapter(getActivity(), mCursor);
			mAdapter.setImageLoader(mImageLoader);
			mAdapter.setRemoteImageLoader(mRemoteLoader);
		}
		
		// The listener and adapter are set again on every result, which rebinds the grid to the
		// current cursor.
		mGridView.setOnItemClickListener(mListener);
		mGridView.setAdapter(mAdapter);
		
	}
	
	
	
}
