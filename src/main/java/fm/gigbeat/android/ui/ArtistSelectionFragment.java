/*
 * Shows artists from one music service so the user can add all of them in one step. The activity
 * calls setArtists, and then setCloudService, which runs loadList. loadList adds a header row,
 * reads the names of the user's followed artists in lower case as favorites, and installs an
 * adapter chosen by the service constant. Tapping the header opens a yes/no dialog. Confirming
 * starts AllArtistSyncService for the current service and closes the activity.
 */
package fm.gigbeat.android.ui;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.service.AllArtistSyncService;
import fm.gigbeat.android.ui.widget.ImageLoader;
import fm.gigbeat.android.ui.widget.JsonArtistAdapter;
import fm.gigbeat.android.ui.widget.LastfmAdapter;
import fm.gigbeat.android.ui.widget.RdioAdapter;
import fm.gigbeat.android.ui.widget.RemoteImageLoader;
import fm.gigbeat.android.ui.widget.SongkickArtistAdapter;
import fm.gigbeat.android.util.NetworkUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ArtistSelectionFragment extends ListFragment {
	private View mEmptyContainer;
	private TextView mEmptyView;
	private JSONArray mArtists;
	private int mCloudService;
	private RemoteImageLoader mRemoteLoader;

	/**
	 * These service ids are also read by ArtistSelectionActivity and passed to the adapters and to
	 * the sync service.
	 */
	public static final int SERVICE_SONGKICK = 1;
	public static final int SERVICE_LASTFM = 2;
	public static final int SERVICE_RDIO = 3;
	public static final int SERVICE_LOCAL = 4;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_list, container, false);
		mEmptyContainer = root.findViewById(android.R.id.empty);

		View emptyLayout = root.findViewById(R.id.empty_no_network_ill);
		View emptyContainer = root.findViewById(R.id.empty_ill_container);
		View buttonContainer = root.findViewById(R.id.empty_button_container);

		mEmptyView = (TextView) root.findViewById(R.id.empty_list_text_view);

		// Until loadList runs, a connected device shows a loading message; offline, it shows the
		// no-network illustration.
		if (NetworkUtils.isConnectedToNetwork(getActivity())) {
			mEmptyView.setText(R.string.empty_list_loading);
			emptyLayout.setVisibility(View.GONE);
			buttonContainer.setVisibility(View.GONE);
		} else {
			mEmptyView.setText(R.string.empty_no_network);
			emptyLayout.setVisibility(View.VISIBLE);
			emptyContainer.setVisibility(View.GONE);
			buttonContainer.setVisibility(View.GONE);
		}

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// mRemoteLoader is only created in loadList, so it can still be null when the fragment
		// first resumes.
		if (mRemoteLoader != null)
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

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setCacheColorHint(0);
		getListView().setDivider(
				getActivity().getResources().getDrawable(
						R.drawable.list_divider_black));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Position 0 is the header view that loadList adds, so only a tap on the header asks about
		// adding all artists.
		if (position == 0) {
			BaseActivity act = (BaseActivity) getActivity();
			Bundle args = new Bundle();
			args.putString("title", getString(R.string.selection_artists_add_all));
			args.putString("message", getString(R.string.selection_artists_add_ask));
			act.displayDialog(BaseActivity.DIALOG_YES_NO, args, mListener);
		}
	}

	public DialogInterface.OnClickListener mListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button acts; the service receives the service id, and the activity
			// finishes without waiting for the sync.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				Intent intent = new Intent(getActivity(),
						AllArtistSyncService.class);
				intent.putExtra("service", mCloudService);
				getActivity().startService(intent);
				getActivity().finish();
			}
		}
	};

	public void setArtists(String json) {
		try {
			// When parsing fails, the error is logged and mArtists keeps its earlier value, which
			// is null if nothing was set before.
			mArtists = new JSONArray(json);
		} catch (JSONException e) {
			Log.e("Gigbeat", "Error getting artist list: " + e.toString());
		}
	}

	public void setCloudService(int service) {
		mCloudService = service;
		loadList();
	}

	/**
	 * This runs the content query on the calling thread and adds another header each time it is
	 * called. A service id that matches no case installs no adapter.
	 */
	public void loadList() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View header = inflater.inflate(R.layout.list_header_selection, null,
				false);
		getListView().addHeaderView(header);
		ImageLoader loader = new ImageLoader(getActivity(),
				R.drawable.bg_preview_loading);
		mRemoteLoader = new RemoteImageLoader(getActivity(),
				R.drawable.bg_preview_loading);

		ArrayList<String> artists = new ArrayList<String>();
		ContentResolver cr = getActivity().getContentResolver();
		Cursor artistCursor = cr.query(GigbeatContract.Artists.CONTENT_URI,
				new String[] { "name" },
				"is_recommendation = 0", null, null);
		if (artistCursor != null) {
			while (artistCursor.moveToNext()) {
				// Names are lower-cased here, so the adapters compare favorites in lower case.
				artists.add(artistCursor.getString(0).toLowerCase());
			}
			artistCursor.close();
		}

		switch (mCloudService) {
		case SERVICE_SONGKICK:
			loadSongkickList(loader, artists);
			break;
		case SERVICE_LASTFM:
			loadLastfmList(loader, artists);
			break;
		case SERVICE_RDIO:
			loadRdioList(loader, artists);
			break;
		case SERVICE_LOCAL:
			loadLocalList(loader, artists);
			break;
		}

		// Once an adapter is set, a connected device changes the empty message from loading to the
		// all-artists text.
		if (NetworkUtils.isConnectedToNetwork(getActivity())) {
			mEmptyView.setText(R.string.empty_artist_all);
		}
	}

	private void loadSongkickList(ImageLoader loader, ArrayList<String> artists) {
		JsonArtistAdapter jsonAdapter = new JsonArtistAdapter(getActivity());
		// The list starts with an empty array, and the wrapping adapter uses list_item_pending as
		// its pending row; no remote image loader is given for Songkick.
		jsonAdapter.setArtists(new JSONArray());
		jsonAdapter.setImageLoader(loader);
		jsonAdapter.setFavorites(artists);
		jsonAdapter.setListener(mCountListener);
		jsonAdapter.setService(SERVICE_SONGKICK);

		SongkickArtistAdapter adapter = new SongkickArtistAdapter(getActivity(),
				jsonAdapter, R.layout.list_item_pending);
		setListAdapter(adapter);
	}

	private void loadLastfmList(ImageLoader loader, ArrayList<String> artists) {
		JsonArtistAdapter jsonAdapter = new JsonArtistAdapter(getActivity());
		jsonAdapter.setArtists(new JSONArray());
		jsonAdapter.setImageLoader(loader);
		jsonAdapter.setRemoteImageLoader(mRemoteLoader);
		jsonAdapter.setFavorites(artists);
		jsonAdapter.setListener(mCountListener);
		jsonAdapter.setService(SERVICE_LASTFM);

		LastfmAdapter adapter = new LastfmAdapter(getActivity(), jsonAdapter,
				R.layout.list_item_pending);
		setListAdapter(adapter);
	}

	private void loadRdioList(ImageLoader loader, ArrayList<String> artists) {
		JsonArtistAdapter jsonAdapter = new JsonArtistAdapter(getActivity());
		jsonAdapter.setArtists(new JSONArray());
		jsonAdapter.setImageLoader(loader);
		jsonAdapter.setRemoteImageLoader(mRemoteLoader);
		jsonAdapter.setFavorites(artists);
		jsonAdapter.setListener(mCountListener);
		jsonAdapter.setService(SERVICE_RDIO);

		RdioAdapter adapter = new RdioAdapter(getActivity(), jsonAdapter,
				R.layout.list_item_pending);
		setListAdapter(adapter);
	}

	private void loadLocalList(ImageLoader loader, ArrayList<String> artists) {
		JsonArtistAdapter adapter = new JsonArtistAdapter(getActivity());
		// Only the local list is built from the JSON passed to setArtists, and it is set directly
		// with no wrapping pending adapter.
		adapter.setArtists(mArtists);
		adapter.setImageLoader(loader);
		adapter.setRemoteImageLoader(mRemoteLoader);
		adapter.setFavorites(artists);
		adapter.setListener(mCountListener);
		adapter.setService(SERVICE_LOCAL);

		setListAdapter(adapter);
	}

	/**
	 * Every adapter gets this listener, but its count changes are ignored.
	 */
	protected JsonArtistAdapter.Listener mCountListener = new JsonArtistAdapter.Listener() {
		@Override
		public void onCountChanged(int count) {
		}
	};
}
