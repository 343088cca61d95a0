/*
 * Shows one section's artists as a list, under a header with two promotion spots. newInstance
 * stores the section id as an argument. onActivityCreated creates both image loaders, inflates and
 * attaches the header, then starts ArtistSearchTask with that id. On a background thread the task
 * downloads the section JSON, parses the "promoted" and "standard" arrays and collects favorite
 * ids from the content provider. onPostExecute then hands the results to mListener, which fills
 * the header spots and builds the ArtistAdapter. The loaders and header views must be set before
 * the task starts, because the callback uses them.
 */
package fm.gigbeat.android.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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
import fm.gigbeat.android.parser.SongkickParser;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.ui.widget.ArtistAdapter;
import fm.gigbeat.android.ui.widget.ImageLoader;
import fm.gigbeat.android.ui.widget.RemoteImageLoader;
import fm.gigbeat.android.util.AnalyticsUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeaturedPageFragment extends ListFragment {
	String mTitle;
	
	ArtistAdapter mAdapter;
	
	/**
	 * mLoader is given a photo value from the artist, while mRemoteLoader is given an artist
	 * display name; the adapter receives both.
	 */
	ImageLoader mLoader;
	RemoteImageLoader mRemoteLoader;
	ImageView mPromoteOne;
	TextView mPromoteOneText;
	ImageView mPromoteTwo;
	TextView mPromoteTwoText;
	/**
	 * The clickable containers of the two header spots; mPromoteOne/Two and their texts are the
	 * image and label inside them.
	 */
	View mPromotionOne;
	View mPromotionTwo;
	
	OnArtistRefreshListener mListener = new OnArtistRefreshListener() {

		@Override
		public void onArtistRefresh(final Artist[] promoted, Artist[] artists, ArrayList<String> favorites) {
			// The first promoted artist fills the first spot; the second spot is filled only when
			// the section has a second one.
			if (promoted.length > 0) {
				if (getActivity() == null) {
					return;
				}
				// A separate loader, built on each refresh, used only for promoted photos.
				ImageLoader loader = new ImageLoader(getActivity(), R.drawable.bg_preview_loading);
				// Without a photo, the image is looked up by display name through mRemoteLoader
				// instead.
				if (promoted[0].getPhotoOne() != null) {
					loader.loadImage(mPromoteOne, promoted[0].getPhotoOne());
				} else {
					mRemoteLoader.loadImage(mPromoteOne, promoted[0].getDisplayName(), 1);
				}
				mPromoteOneText.setText(promoted[0].getDisplayName());
				
				if (promoted.length > 1) {
					if (promoted[1].getPhotoOne() != null) {
						loader.loadImage(mPromoteTwo, promoted[1].getPhotoOne());
					} else {
						mRemoteLoader.loadImage(mPromoteTwo, promoted[1].getDisplayName(), 1);
					}
					mPromoteTwoText.setText(promoted[1].getDisplayName());
				}
				
				// The click handler captures the promoted array, which is why the parameter is
				// final.
				mPromotionOne.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), ArtistEventListActivity.class);
						intent.putExtra("artist", promoted[0]);
						startActivity(intent);
					}
					
				});
				
				if (promoted.length > 1) {
					mPromotionTwo.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), ArtistEventListActivity.class);
							intent.putExtra("artist", promoted[1]);
							startActivity(intent);
						}
						
					});
				}
			}
			
			// The adapter is built anew on each refresh; favorites go to it so that matching
			// artists can be marked.
			mAdapter = new ArtistAdapter(getActivity());
			mAdapter.setShouldShowTour(true);
			mAdapter.setImageLoader(mLoader);
			mAdapter.setRemoteImageLoader(mRemoteLoader);
			mAdapter.setFavorites(favorites);
			
			for (int i = 0; i < artists.length; i++) {
				mAdapter.addArtist(artists[i]);
			}
			
			setListAdapter(mAdapter);				
		}
		
	};
	
	/**
	 * Stores the id as a string because the task takes String parameters; sectionId 7 becomes "7"
	 * and later the URL path ".../sections/7/artists.json".
	 */
	static FeaturedPageFragment newInstance(int sectionId) {
		FeaturedPageFragment fragment = new FeaturedPageFragment();
		Bundle args = new Bundle();
		args.putString("id", String.valueOf(sectionId));
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.fragment_featured_list, parent, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Created here, before the task starts, so that both loaders are set when the callback
		// runs.
		mLoader = new ImageLoader(getActivity(), R.drawable.bg_preview_loading);
		mRemoteLoader = new RemoteImageLoader(getActivity(), R.drawable.bg_preview_loading);
		getListView().setCacheColorHint(0);
		
		getListView().setDivider(
				getActivity().getResources().getDrawable(
						R.drawable.list_divider_black));
		
		// Inflated against the list for layout parameters but not attached; addHeaderView below
		// does the attaching.
		View header = getActivity().getLayoutInflater().inflate(R.layout.list_header_featured, getListView(), false);
		
		mPromotionOne = header.findViewById(R.id.promotion_item_one);
		mPromotionTwo = header.findViewById(R.id.promotion_item_two);		
		
		mPromoteOne = (ImageView)header.findViewById(R.id.promotion_one);
		mPromoteOneText = (TextView)header.findViewById(R.id.promotion_one_text);
		
		mPromoteTwo = (ImageView)header.findViewById(R.id.promotion_two);
		mPromoteTwoText = (TextView)header.findViewById(R.id.promotion_two_text);
		
		mPromoteOne.setScaleType(ImageView.ScaleType.CENTER_CROP);
		mPromoteTwo.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		
		// The header is added here, before the callback calls setListAdapter, as older ListView
		// versions require headers to be added before the adapter is set.
		getListView().addHeaderView(header);
		
		ArtistSearchTask task = new ArtistSearchTask(getActivity());
		task.setOnArtistRefreshListener(mListener);
		// Passes the section id to doInBackground, which reads only sectionIds[0].
		task.execute(getArguments().getString("id"));
		
	}

	public void setTitle(String title) {
		mTitle = title;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	@Override
	public void onListItemClick (ListView list, View view, int position, long id) {
		
		// Position 0 is the header, so adapter items are offset by one; a tap at position 3 opens
		// adapter item 2.
		if (position != 0) {
			Artist artist = mAdapter.getItem(position - 1);
			AnalyticsUtils.getInstance(getActivity()).trackVariable(3, 
					"featuredClick", artist.getDisplayName());
			
			Intent intent = new Intent(getActivity(), ArtistEventListActivity.class);
			intent.putExtra("artist", artist);
			intent.putExtra("featuredClick", true);
			startActivity(intent);
		}
	}
	
	interface OnArtistRefreshListener {
		public void onArtistRefresh(Artist[] promoted, Artist[] artists, ArrayList<String> favorites);
	}
	
	/**
	 * Runs the network and database work off the UI thread and delivers its results through
	 * OnArtistRefreshListener.
	 */
	static class ArtistSearchTask extends AsyncTask<String, Void, Boolean> {
		private Artist [] mPromoted;
		private Artist [] mArtists;
		private static final String ARTIST_API = "http://api.example/sections/%s/artists.json";
		private Context mContext;
		private OnArtistRefreshListener mListener;
		private ArrayList<String> mFavorites = new ArrayList<String>();
		
		
		public ArtistSearchTask(Context context) {
			mContext = context;
		}
		
		public void setOnArtistRefreshListener(OnArtistRefreshListener listener) {
			mListener = listener;
		}
		
		@Override
		protected Boolean doInBackground(String... sectionIds) {
			try {
				// Substitutes the section id into the %s of ARTIST_API.
				String artistUrl = String.format(ARTIST_API, sectionIds[0]);
				
				String response = HttpUtils.openUrl(artistUrl, 1, Bundle.EMPTY);
				if (response != null) {
					JSONObject o = new JSONObject(response);
					JSONArray promoted = o.getJSONArray("promoted");
					int length = promoted.length();
					JSONArray artists = o.getJSONArray("standard");
					int artistsLength = artists.length();
					mPromoted = new Artist[length];
					mArtists = new Artist[artistsLength];
					mPromoted = SongkickParser.parseArtists(promoted);
					mArtists = SongkickParser.parseArtists(artists);
					
					// Rows with is_recommendation = 0 are treated as favorites, and their
					// songkick_id values are collected. A null cursor leaves the list empty.
					Cursor cur = mContext.getContentResolver().query(GigbeatContract.Artists.CONTENT_URI, null, 
							"is_recommendation = 0" , null, null);
					if (cur != null) {
						while (cur.moveToNext()) {
							mFavorites.add(cur.getString(cur.getColumnIndex("songkick_id")));
						}
						cur.close();
					}
					
					return true;
				}
			} catch (HttpResponseException e) {
				Log.e("Gigbeat", "Error getting section artists: " + e.toString());
			} catch (JSONException e) {
				Log.e("Gigbeat", "Error parsing section artists: " + e.toString());
			}
			
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// On false the listener is not called, so the list never gets an adapter and only the
			// header remains.
			if (result && mListener != null) {
				mListener.onArtistRefresh(mPromoted, mArtists, mFavorites);
			}
		}		
	}
}
