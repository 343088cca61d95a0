/*
 * Lists the artists that match a search and lets the user open one in a detail screen. The caller
 * passes a bundle to reloadFromArguments, which starts an asynchronous query for non-recommended
 * artists and stores the bundle. When the query returns, onQueryComplete collects those artists'
 * Songkick ids as favorites and builds an ArtistAdapter. It wraps that adapter in an
 * EndlessArtistAdapter driven by the bundle's "query" string. Both image loaders are created in
 * onCreate, then paused, resumed and stopped along with the fragment's lifecycle.
 */
package fm.gigbeat.android.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.ui.widget.ArtistAdapter;
import fm.gigbeat.android.ui.widget.EndlessArtistAdapter;
import fm.gigbeat.android.ui.widget.ImageLoader;
import fm.gigbeat.android.ui.widget.RemoteImageLoader;
import fm.gigbeat.android.util.NetworkUtils;
import fm.gigbeat.android.util.NotifyingAsyncQueryHandler;

import java.util.ArrayList;

/**
 * A fragment that shows artist search results.
 */
public class ArtistSearchFragment extends ListFragment implements
		NotifyingAsyncQueryHandler.AsyncQueryListener {

	/**
	 * Replaced on every completed query; it wraps the ArtistAdapter that onListItemClick reads.
	 */
	private EndlessArtistAdapter mAdapter;
	private TextView mEmptyView;
	private NotifyingAsyncQueryHandler mHandler;
	private ImageLoader mImageLoader;
	private RemoteImageLoader mRemoteLoader;
	/**
	 * Kept from reloadFromArguments until the query completes, so it must still hold a "query"
	 * string at that time.
	 */
	private Bundle mArgs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This fragment is the handler's listener, so query results arrive in onQueryComplete.
		mHandler = new NotifyingAsyncQueryHandler(
				getActivity().getContentResolver(), this);
		mImageLoader = new ImageLoader(getActivity(),
				R.drawable.bg_preview_loading);
		mRemoteLoader = new RemoteImageLoader(getActivity(),
				R.drawable.bg_preview_loading);
	}

	@Override
	public void onResume() {
		super.onResume();
		mImageLoader.resume();
		mRemoteLoader.resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mImageLoader.pause();
		mRemoteLoader.pause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mImageLoader.stop();
		mRemoteLoader.stop();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setCacheColorHint(0);
		getListView().setDivider(
				getActivity().getResources().getDrawable(
						R.drawable.list_divider_black));
	}

	public void reloadFromArguments(Bundle bundle) {
		mArgs = bundle;
		// Token 1 and the null cookie are not examined in onQueryComplete; the selection leaves
		// out recommended artists, so only artists the user follows become favorites.
		mHandler.startQuery(1, null, GigbeatContract.Artists.CONTENT_URI, null,
				"is_recommendation = 0", null, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_list, container, false);

		Typeface tfRoboto = Typeface.createFromAsset(getActivity()
				.getAssets(), "fonts/Roboto-Medium.ttf");

		View illView = root.findViewById(R.id.empty_no_network_ill);
		View emptyContainer = root.findViewById(R.id.empty_ill_container);
		View buttonContainer = root.findViewById(R.id.empty_button_container);
		ImageView emptyIllView = (ImageView) root
				.findViewById(R.id.empty_ill_view);

		// Tile the empty view background with the header pattern
		Bitmap bg = BitmapFactory.decodeResource(getResources(),
				R.drawable.header_pattern_img);
		BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), bg);
		bgDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		emptyContainer.setBackgroundDrawable(bgDrawable);

		mEmptyView = (TextView) root.findViewById(R.id.empty_list_text_view);
		mEmptyView.setTypeface(tfRoboto);

		// Network state is only checked here, when the view is inflated; with no connection the
		// illustration container is hidden and the no-network illustration is shown instead.
		if (NetworkUtils.isConnectedToNetwork(getActivity())) {
			mEmptyView.setText(R.string.search_no_artists_found);
			emptyIllView.setImageResource(R.drawable.ill_no_results);
			illView.setVisibility(View.GONE);
			buttonContainer.setVisibility(View.GONE);
		} else {
			mEmptyView.setText(R.string.empty_no_network);
			illView.setVisibility(View.VISIBLE);
			emptyContainer.setVisibility(View.GONE);
			buttonContainer.setVisibility(View.GONE);
		}
		return root;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The click position is passed straight to the wrapped adapter, so list positions are
		// assumed to match its items.
		ArtistAdapter adapter = ((ArtistAdapter) mAdapter.getWrappedAdapter());
		Artist artist = adapter.getItem(position);

		Intent intent = new Intent(getActivity(), ArtistDetailActivity.class);
		intent.putExtra("artist", artist);
		startActivity(intent);
	}

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// Load the favorited artists
		ArrayList<String> favs = new ArrayList<String>();
		// A null cursor leaves the favorites list empty, and the results are still shown.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				favs.add(cursor.getString(cursor
						.getColumnIndex("songkick_id")));
			}
		}

		ArtistAdapter artistAdapter = new ArtistAdapter(getActivity());
		artistAdapter.setFavorites(favs);
		artistAdapter.setImageLoader(mImageLoader);
		artistAdapter.setRemoteImageLoader(mRemoteLoader);

		mAdapter = new EndlessArtistAdapter(getActivity(), artistAdapter,
				R.layout.list_item_pending);
		// The search text comes from the stored arguments, so reloadFromArguments must have been
		// called with a bundle before this result arrives.
		mAdapter.setQuery(mArgs.getString("query"));
		getListView().setAdapter(mAdapter);
	}
}
