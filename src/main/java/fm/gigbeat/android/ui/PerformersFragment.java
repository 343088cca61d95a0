/*
 * Lists an event's performers and marks those already stored as non-recommended artists. The host
 * calls reload with a bundle holding the event; reload stores the bundle and runs an asynchronous
 * provider query. onQueryComplete collects the returned songkick ids as favourites, builds a fresh
 * ArtistAdapter from the event's performers and installs it. Tapping a row opens the details of
 * that performer.
 */
package fm.gigbeat.android.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.songkick.Event;
import fm.gigbeat.android.ui.widget.ArtistAdapter;
import fm.gigbeat.android.ui.widget.ImageLoader;
import fm.gigbeat.android.ui.widget.RemoteImageLoader;
import fm.gigbeat.android.util.NotifyingAsyncQueryHandler;

import java.util.ArrayList;

public class PerformersFragment extends ListFragment implements NotifyingAsyncQueryHandler.AsyncQueryListener {
	/**
	 * Set by reload before its query starts, so it is in place when onQueryComplete reads the
	 * event from it.
	 */
	private Bundle mArgs;
	private ImageLoader mImageLoader;
	private RemoteImageLoader mRemoteImageLoader;
	private ArtistAdapter mAdapter;
	private NotifyingAsyncQueryHandler mHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageLoader = new ImageLoader(getActivity(), R.drawable.bg_preview_loading);
		mRemoteImageLoader = new RemoteImageLoader(getActivity(), R.drawable.bg_preview_loading);
		mHandler = new NotifyingAsyncQueryHandler(getActivity().getContentResolver(), this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_list, container, false);
		
		TextView emptyView              = (TextView)root.findViewById(R.id.empty_list_text_view);
		Typeface tfGigbeat              = Typeface.createFromAsset(getActivity().getAssets(), "fonts/gigbeat.ttf");
		
		emptyView.setTypeface(tfGigbeat);
		emptyView.setText(R.string.empty_list_loading);
		root.findViewById(R.id.empty_button_container).setVisibility(View.GONE);
		
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// prevent flickering on scroll
		getListView().setCacheColorHint(0);
		
		// set list separator
		getListView().setDivider(getActivity().getResources().getDrawable(R.drawable.list_divider));
	}
	
	/**
	 * Uses mHandler from onCreate, so it must be called after the fragment has been created; each
	 * call ends in a whole new adapter once its query returns.
	 */
	public void reload(Bundle arguments) {
		mArgs = arguments;
		// The token and null cookie are passed along but onQueryComplete does not read them; only
		// artists with is_recommendation = 0 come back.
		mHandler.startQuery(1, null, GigbeatContract.Artists.CONTENT_URI, null, "is_recommendation = 0", null, null);
	}

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// One songkick_id string is added per row; a null or empty cursor leaves the list empty,
		// so no performer is marked as a favourite.
		ArrayList<String> favs = new ArrayList<String>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				favs.add(cursor.getString(cursor.getColumnIndex("songkick_id")));
			}
		}
		
		Event event = mArgs.getParcelable("event");
		
		mAdapter = new ArtistAdapter(getActivity());
		mAdapter.setImageLoader(mImageLoader);
		mAdapter.setRemoteImageLoader(mRemoteImageLoader);
		mAdapter.setShouldShowTour(false);
		mAdapter.setFavorites(favs);
		
		// Performers are added in array order, so the list follows the event's own ordering.
		final Artist[] artists = event.getPerformers();
		for(int i = 0; i < artists.length; i++) {
			mAdapter.addArtist(artists[i]);
		}
		
		mAdapter.notifyDataSetChanged();
		mAdapter.notifyDataSetInvalidated();
		setListAdapter(mAdapter);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Artist artist = mAdapter.getItem(position);
		// A null item is skipped, so tapping such a row does nothing.
		if (null != artist) {
			Intent intent = new Intent(getActivity(), ArtistDetailActivity.class);
			intent.putExtra("artist", artist);
			getActivity().startActivity(intent);
		}
	}
}
