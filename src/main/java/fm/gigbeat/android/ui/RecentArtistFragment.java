/*
 * Shows the non-recommended artists flagged as recently added, sorted by name, from the content
 * provider. onCreate starts an asynchronous query through reloadFromArguments, and onQueryComplete
 * hands the resulting cursor to the activity to manage and wraps it in an ArtistListAdapter. A tap
 * rebuilds an Artist from the tapped cursor row and opens its details filtered to nearby events.
 * Once the activity exists, the new tour dates notification is cancelled.
 */
package fm.gigbeat.android.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.ui.widget.ArtistListAdapter;
import fm.gigbeat.android.ui.widget.ImageLoader;
import fm.gigbeat.android.ui.widget.RemoteImageLoader;
import fm.gigbeat.android.util.NotifyingAsyncQueryHandler;

import java.util.Date;

public class RecentArtistFragment extends ListFragment implements NotifyingAsyncQueryHandler.AsyncQueryListener {
	ArtistListAdapter mAdapter;
	/**
	 * Current result cursor, managed by the activity so it follows the activity's lifecycle;
	 * reloadFromArguments releases it from that management before querying again.
	 */
	Cursor mCursor;
	TextView mEmptyTextView;
	Button mEmptyButtonView;
	ImageLoader mImageLoader;
	RemoteImageLoader mRemoteLoader;
	NotifyingAsyncQueryHandler mQueryHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mImageLoader = new ImageLoader(getActivity(), R.drawable.bg_preview_loading);
		mRemoteLoader = new RemoteImageLoader(getActivity(), R.drawable.bg_preview_loading);
		mQueryHandler = new NotifyingAsyncQueryHandler(getActivity().getContentResolver(), this);
		
		// The query is the same whatever arguments are given, since reloadFromArguments does not
		// read them; mCursor is still null here, so nothing is released.
		reloadFromArguments(getArguments());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_list, container, false);
		
		mEmptyTextView = (TextView)view.findViewById(R.id.empty_list_text_view);
		mEmptyButtonView = (Button)view.findViewById(R.id.empty_list_button);
		mEmptyButtonView.setVisibility(View.GONE);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// prevent flickering on scroll
		getListView().setCacheColorHint(0);
		
		// set list separator
		getListView().setDivider(getActivity().getResources().getDrawable(R.drawable.list_divider));
		
		// dismiss the new tour dates notification
		NotificationManager nm = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(1);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor cursor = mAdapter.getCursor();
		// Moves the adapter's cursor to the tapped position before any column is read from it.
		cursor.moveToPosition(position);
		
		Artist artist     = new Artist();
		artist.setAvatarUrl(cursor.getString(cursor.getColumnIndex("thumbnail")));
		artist.setDisplayName(cursor.getString(cursor.getColumnIndex("name")));
		artist.setId(cursor.getString(cursor.getColumnIndex("songkick_id")));
		// on_tour_until is read as epoch milliseconds and wrapped in a Date.
		artist.setOnTourUntil(new Date(cursor.getLong(cursor.getColumnIndex("on_tour_until"))));
		artist.setBillingIndex(0);
		
		Intent intent = new Intent(getActivity(), ArtistDetailActivity.class);
		intent.putExtra("artist", artist);
		// filterNear asks the details screen to limit the artist's events to nearby ones.
		intent.putExtra("filterNear", true);
		getActivity().startActivity(intent);
	}
	
	public void reloadFromArguments(Bundle arguments) {
		if (mCursor != null) {
			getActivity().stopManagingCursor(mCursor);
			mCursor = null;
		}
		
		String sortOrder = "name ASC";
		
		String selection = "recently_added = 1";
		selection += " AND is_recommendation = 0"; // don't show recommendations
		mQueryHandler.startQuery(1, null, GigbeatContract.Artists.CONTENT_URI, null, selection, null, sortOrder);
	}
	
	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// The result can arrive after the fragment has left its activity; then getActivity is null
		// and the result is dropped, as is a null cursor.
		if (cursor != null && getActivity() != null) {
			mCursor = cursor;
			getActivity().startManagingCursor(mCursor);
			
			// A new adapter is built for each result, so a reload replaces the old adapter rather
			// than swapping its cursor.
			mAdapter = new ArtistListAdapter(getActivity(), mCursor);
			mAdapter.setImageLoader(mImageLoader);
			mAdapter.setRemoteImageLoader(mRemoteLoader);

			setListAdapter(mAdapter);
		}
	}
}
