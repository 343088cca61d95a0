package fm.gigbeat.android.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.net.HttpResponseException;
import fm.gigbeat.android.net.HttpUtils;
import fm.gigbeat.android.parser.GigbeatParser;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.ui.widget.ArtistAdapter;
import fm.gigbeat.android.ui.widget.RemoteImageLoader;
import fm.gigbeat.android.util.AnalyticsUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Featured page shown as a list view. Displays the top artists in a header
 * and the featured artists below, marking the user's favorites
 */

public class FeaturedMainPageFragment extends ListFragment {

	ArtistAdapter mAdapter;

	RemoteImageLoader mRemoteImageLoader;

	protected OnContentDownloadedListener mSyncListener = new OnContentDownloadedListener() {

		@Override
		public void onContentDownloaded(Artist[] topArtists,
				Artist[] featuredArtists, ArrayList<String> favoriteArtists) {

			// Runs on the UI thread from onPostExecute, after the fragment may have detached or
			// lost its view; the result is then dropped, as onActivityCreated fetches it afresh
			// for a new view.
			if (getView() == null) {
				return;
			}
			View featuredView = getActivity().getLayoutInflater().inflate(
					R.layout.list_header_featured_main, getListView(), false);
			// The typeface is loaded once and shared by all six header labels.
			final Typeface tfRoboto = Typeface.createFromAsset(getActivity()
					.getAssets(), "fonts/Roboto-Medium.ttf");

			// setup header
			// top artist one
			View topOne = featuredView.findViewById(R.id.featured_main_spot_one);
			// The header has exactly six fixed spots, so topArtists must hold at least six entries
			// or this indexing throws.
			topOne.setTag(topArtists[0]);
			topOne.setOnClickListener(mTopClickListener);
			ImageView imgOne = (ImageView) featuredView
					.findViewById(R.id.featured_main_img_one);
			TextView textOne = (TextView) featuredView
					.findViewById(R.id.featured_main_text_one);

			// Header images are requested by display name, not by a photo URL, with the same third
			// argument used everywhere in this class.
			mRemoteImageLoader.loadImage(imgOne,
					topArtists[0].getDisplayName(), 1);
			textOne.setTypeface(tfRoboto);
			textOne.setText(topArtists[0].getDisplayName());

			// top artist two
			View topTwo = featuredView.findViewById(R.id.featured_main_spot_two);
			topTwo.setTag(topArtists[1]);
			topTwo.setOnClickListener(mTopClickListener);
			ImageView imgTwo = (ImageView) featuredView
					.findViewById(R.id.featured_main_img_two);
			TextView textTwo = (TextView) featuredView
					.findViewById(R.id.featured_main_text_two);
			mRemoteImageLoader.loadImage(imgTwo,
					topArtists[1].getDisplayName(), 1);
			textTwo.setTypeface(tfRoboto);
			textTwo.setText(topArtists[1].getDisplayName());

			// top artist three
			View topThree = featuredView
					.findViewById(R.id.featured_main_spot_three);
			topThree.setTag(topArtists[2]);
			topThree.setOnClickListener(mTopClickListener);
			ImageView imgThree = (ImageView) featuredView
					.findViewById(R.id.featured_main_img_three);
			TextView textThree = (TextView) featuredView
					.findViewById(R.id.featured_main_text_three);
			mRemoteImageLoader.loadImage(imgThree,
					topArtists[2].getDisplayName(), 1);
			textThree.setTypeface(tfRoboto);
			textThree.setText(topArtists[2].getDisplayName());

			// top artist four
			View topFour = featuredView
					.findViewById(R.id.featured_main_spot_four);
			topFour.setTag(topArtists[3]);
			topFour.setOnClickListener(mTopClickListener);
			ImageView imgFour = (ImageView) featuredView
					.findViewById(R.id.featured_main_img_four);
			TextView textFour = (TextView) featuredView
					.findViewById(R.id.featured_main_text_four);
			mRemoteImageLoader.loadImage(imgFour,
					topArtists[3].getDisplayName(), 1);
			textFour.setTypeface(tfRoboto);
			textFour.setText(topArtists[3].getDisplayName());

			// top artist five
			View topFive = featuredView
					.findViewById(R.id.featured_main_spot_five);
			topFive.setTag(topArtists[4]);
			topFive.setOnClickListener(mTopClickListener);
			ImageView imgFive = (ImageView) featuredView
					.findViewById(R.id.featured_main_img_five);
			TextView textFive = (TextView) featuredView
					.findViewById(R.id.featured_main_text_five);
			mRemoteImageLoader.loadImage(imgFive,
					topArtists[4].getDisplayName(), 1);
			textFive.setTypeface(tfRoboto);
			textFive.setText(topArtists[4].getDisplayName());

			// top artist six
			View topSix = featuredView.findViewById(R.id.featured_main_spot_six);
			topSix.setTag(topArtists[5]);
			topSix.setOnClickListener(mTopClickListener);
			ImageView imgSix = (ImageView) featuredView
					.findViewById(R.id.featured_main_img_six);
			TextView textSix = (TextView) featuredView
					.findViewById(R.id.featured_main_text_six);
			mRemoteImageLoader.loadImage(imgSix,
					topArtists[5].getDisplayName(), 1);
			textSix.setTypeface(tfRoboto);
			textSix.setText(topArtists[5].getDisplayName());

			// fill out buttons
			View staffPicks = featuredView
					.findViewById(R.id.featured_main_staff_picks);
			staffPicks.setOnClickListener(mStaffPicksListener);

			View popular = featuredView.findViewById(R.id.featured_main_popular);
			popular.setOnClickListener(mPopularListener);

			// add header to the list
			getListView().addHeaderView(featuredView);

			// setup the adapter
			mAdapter = new ArtistAdapter(getActivity());
			mAdapter.setShouldShowTour(true);
			mAdapter.setRemoteImageLoader(mRemoteImageLoader);
			// Favorites are the songkick ids of stored artists that are not recommendations; the
			// adapter receives them before any artist is added.
			mAdapter.setFavorites(favoriteArtists);

			for (int i = 0; i < featuredArtists.length; i++) {
				mAdapter.addArtist(featuredArtists[i]);
			}
	
			// Calling this callback twice would add a second header, since nothing removes the
			// first one.
			setListAdapter(mAdapter);

		}
	};
	
	public interface OnContentDownloadedListener {
		public void onContentDownloaded(Artist[] topArtists, Artist[] featuredArtists, ArrayList<String> favorites);
	}
	
	/**
	 * Static so the task holds no implicit reference to the fragment; it reaches the UI only
	 * through the listener it was given.
	 */
	static class FeaturedSyncTask extends AsyncTask<Void, Void, Boolean> {
		OnContentDownloadedListener mListener;
		Artist [] mTopArtists;
		Artist [] mFeaturedArtists;
		/**
		 * Starts empty, so a missing cursor still yields a usable, empty favorites list.
		 */
		ArrayList<String> mFavorites = new ArrayList<String>();
		
		Context mContext;
		
		public FeaturedSyncTask (Context context, OnContentDownloadedListener listener) {
			mListener = listener;
			mContext = context;
		}
		
		private static final String FEATURED_SOURCE_URL = "http://api.example/api/external/featured.json";
		
		protected Boolean doInBackground(Void... voids) {
			try {
				String response = HttpUtils.openUrl(FEATURED_SOURCE_URL, 1, Bundle.EMPTY);
				// A null response falls through to false, so the listener is never called and the
				// list stays empty.
				if (response != null) {
					JSONObject respObject = new JSONObject(response);
					mTopArtists = GigbeatParser.parseFeaturedArtist(respObject.getJSONArray("top_tier"));
					mFeaturedArtists = GigbeatParser.parseFeaturedArtist(respObject.getJSONArray("artists"));
					// Reads favorites on the background thread right after the download, so the UI
					// receives all three results together.
					Cursor cur = mContext.getContentResolver().query(GigbeatContract.Artists.CONTENT_URI, null, 
							"is_recommendation = 0" , null, null);
					if (cur != null) {
						while (cur.moveToNext()) {
							mFavorites.add(cur.getString(cur.getColumnIndex("songkick_id")));
						}
						cur.close();
					}
					// Returns true even if the cursor was null, so a missing favorites table does
					// not hide the featured content.
					return true;
				}
			} catch (HttpResponseException e) {
				Log.e("Gigbeat", "Error downloading featured section json: " + e.toString());
			} catch (JSONException e) {
				Log.e("Gigbeat", "Error parsing featured section json: " + e.toString());
			}
			
			return false;
		}
		
		/**
		 * Runs on the UI thread; on a false result nothing is shown and the error is only logged.
		 */
		protected void onPostExecute(Boolean resp) {
			if (resp && mListener != null) {
				mListener.onContentDownloaded(mTopArtists, mFeaturedArtists, mFavorites);
			}
		}
	}
	

	/**
	 * Lifecycle callback for the fragment
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate so it exists before onActivityCreated starts the download that uses
		// it.
		mRemoteImageLoader = new RemoteImageLoader(getActivity(),
				R.drawable.bg_preview_loading);
	}
	
	/**
	 * Lifecycle callback for the fragment
	 */

	@Override
	public void onResume() {
		super.onResume();

		// The loader is paused and resumed with the fragment, so image work stops while the
		// fragment is not visible.
		mRemoteImageLoader.resume();
	}

	@Override
	public void onPause() {
		super.onPause();

		mRemoteImageLoader.pause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stopped only in onDestroy, which ends the loader's work for good.
		mRemoteImageLoader.stop();
	}
	
	/**
	 * Lifecycle callback for the fragment
	 */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		View root = inflater
				.inflate(R.layout.fragment_list, parent, false);
		// get rid of the loading indicator
		View loadingContainer = root.findViewById(R.id.empty_ill_container);
		loadingContainer.setVisibility(View.GONE);
		// get rid of the button container
		View button = root.findViewById(R.id.empty_button_container);
		button.setVisibility(View.GONE);
		// get rid of the network error transparent overlay
		View networkContainer = root.findViewById(R.id.empty_network_container);
		networkContainer.setVisibility(View.GONE);
		return root;
	}

	/**
	 * Lifecycle callback for the fragment
	 */

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A cache color hint of 0 keeps list rows from flashing a solid color while scrolling over
		// a custom background.
		getListView().setCacheColorHint(0);

		getListView().setDivider(
				getActivity().getResources().getDrawable(
						R.drawable.list_divider));

		// A fresh fetch starts each time the activity is created, including after a configuration
		// change.
		FeaturedSyncTask fetcher = new FeaturedSyncTask(getActivity(), mSyncListener);
		fetcher.execute();
	}

	/**
	 * Click listener for any item in the list
	 */

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {

		// here we account for item 0 being the header
		if (position != 0) {

			// everything else from the list get routed to the detail page

			Artist artist = mAdapter.getItem(position - 1);
			AnalyticsUtils.getInstance(getActivity()).trackVariable(
					3,
					"featuredClick", artist.getDisplayName());
			Intent intent = new Intent(getActivity(),
					ArtistDetailActivity.class);
			intent.putExtra("artist", artist);
			intent.putExtra("featuredClick", true);
			startActivity(intent);
		}

	}

	/**
	 * Click listener for when the staff picks button is pressed on the header
	 * of the featured list view
	 */

	protected View.OnClickListener mStaffPicksListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Assumes the host is a FeaturedEventsActivity; under any other host the cast throws.
			FeaturedEventsActivity act = (FeaturedEventsActivity) getActivity();
			
			if (act != null) {
				// Page 0 holds staff picks; the popular button below opens page 2.
				act.setCurrentPage(0);
			}
		}
	};

	/**
	 * Click listener for when the popular button is pressed on the header of the featured list view
	 */

	protected View.OnClickListener mPopularListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FeaturedEventsActivity act = (FeaturedEventsActivity) getActivity();
			
			if (act != null) {
				act.setCurrentPage(2);
			}
		}
	};

	/**
	 * Click listener for any of the top artists in the header of the featured list view
	 */
	protected View.OnClickListener mTopClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// The tag holds the Artist set on each top spot while the header is built.
			Artist artist = (Artist)v.getTag();
			// open the detail page for the clicked artist
			Intent intent = new Intent(getActivity(),
					ArtistDetailActivity.class);
			intent.putExtra("artist", artist);
			getActivity().startActivity(intent);
					
		}
	};
}
