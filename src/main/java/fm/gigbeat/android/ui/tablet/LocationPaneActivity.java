/*
 * Shows a tablet pane where action-bar tabs switch between a city list and a venue list, and fills
 * the visible list with results for the device's area. On each resume it gets a last-location
 * finder, and when online and a fix is available it runs a background search against the Songkick
 * locations endpoint with a "geo:lat,lng" query; later location updates start the same search. A
 * successful search passes its first metro to the visible list and is stored in mType, mQuery and
 * mMetroId, so a list shown later by a tab switch gets the same results. The tabs add or show
 * framework placeholder fragments, while the real lists are support fragments that the tab
 * callback adds, shows and hides.
 */
package fm.gigbeat.android.ui.tablet;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.jni.NativeKeys;
import fm.gigbeat.android.location.LastLocationFinder;
import fm.gigbeat.android.net.HttpResponseException;
import fm.gigbeat.android.net.HttpUtils;
import fm.gigbeat.android.parser.SongkickParser;
import fm.gigbeat.android.songkick.Metro;
import fm.gigbeat.android.ui.BaseMultiPaneActivity;
import fm.gigbeat.android.ui.HiddenFragment;
import fm.gigbeat.android.ui.LocationFavoriteFragment;
import fm.gigbeat.android.ui.MetroEventListActivity;
import fm.gigbeat.android.ui.VenueEventListActivity;
import fm.gigbeat.android.util.NetworkUtils;
import fm.gigbeat.android.util.PlatformFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationPaneActivity extends BaseMultiPaneActivity implements LocationListener{
	
	/**
	 * Both lists share one container, and only one is shown at a time; each is created the first
	 * time its tab is chosen or found again by tag in onCreate.
	 */
	private LocationFavoriteFragment mCityFragment , mVenueFragment;
	private LastLocationFinder mFinder;
	/**
	 * Becomes true after the first successful search and is never reset here; until then, showing
	 * a list does not push results into it.
	 */
	private boolean mHasLocation = false;
	/**
	 * Records which tab is showing, so that search results go to the visible list.
	 */
	private boolean mCityActive = true;
	private TextView mLocationNameView;
	/**
	 * The last successful search's type, query and first metro id, replayed into a list each time
	 * its tab is shown.
	 */
	private int mType;
	private String mQuery, mMetroId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_pane);
		// After a restart the fragment manager has brought the lists back; the tabs reuse them.
		mCityFragment = (LocationFavoriteFragment) getSupportFragmentManager().findFragmentByTag("city-fragment");
		// These tags must match the tab tags, because onTabChanged adds each list under its tab's
		// tag.
		mVenueFragment = (LocationFavoriteFragment) getSupportFragmentManager().findFragmentByTag("venue-fragment");
		
		// Adding the first tab selects it, so onTabChanged runs here; mTabListener is a field
		// initialised at construction, so it is already set.
		buildActionBarNav();
		Typeface tfRobotoLight = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Light.ttf");
		mLocationNameView = (TextView) findViewById(R.id.label_location_name);
		mLocationNameView.setTypeface(tfRobotoLight);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Every resume replaces mFinder and may start a new search.
		onRequestLocation();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		try {
			// Any exception from cancelling is logged so that the rest of onPause still runs.
			mFinder.cancel();
		} catch (Exception e) {
			Log.w("Gigbeat","Error stopping location finder: "+e.toString());
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected FragmentReplaceInfo[] onSubstituteFragmentForActivityLaunch(String activityClassName) {
		// Metro or venue event-list launches map to one grid fragment beside the lists; every
		// other class name returns null.
		FragmentReplaceInfo[] fri = new FragmentReplaceInfo[1];
		if(MetroEventListActivity.class.getName().equals(activityClassName)||VenueEventListActivity.class.getName().equals(activityClassName)){
			fri[0] = new FragmentReplaceInfo(
					EventGridFragment.class,"location_events",R.id.location_event_grid_container);
		}else{
			fri = null;
		}
		return fri;
	}
	
	/**
	 * Links each tab listener to this activity: onTabChanged receives the tab tag, and getMetroId
	 * supplies the stored metro id for a new placeholder's "metroId" argument.
	 */
	public interface OnTabChangedListener{
		void onTabChanged(final String type);
		String getMetroId();
	}
	
	/**
	 * An overload taking String, so a String argument writes into the location label rather than
	 * going to Activity's CharSequence title.
	 */
	public void setTitle(String title){
		mLocationNameView.setText(title);
	}
	
	/**
	 * When getActionBar returns null, no tabs are added, and nothing here creates a list.
	 */
	private void buildActionBarNav(){
		ActionBar bar = getActionBar();
		if(bar!=null){
			bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			bar.setDisplayShowTitleEnabled(false);
			
			ActionBar.Tab tab = bar.newTab();
			tab.setText("Cities");
			tab.setTabListener(new TabListener<HiddenFragment>(
					this,"city-fragment",HiddenFragment.class,mTabListener));
			bar.addTab(tab);
			
			tab = bar.newTab();
			tab.setText("Venues");
			tab.setTabListener(new TabListener<HiddenFragment>(
					this,"venue-fragment",HiddenFragment.class,mTabListener));
			bar.addTab(tab);
		}
	}
	
	/**
	 * Works on the framework fragment manager, separate from the support manager that holds the
	 * lists; looking the tag up in the constructor means a placeholder that already exists is
	 * shown, not added a second time.
	 */
	public static class TabListener<T extends android.app.Fragment> implements ActionBar.TabListener{
		private android.app.Fragment mFragment;
		private final Activity mActivity;
		private final String mTag;
		private final Class<T> mClass;
		private OnTabChangedListener mTabListener;
		
		public TabListener(Activity activity, String tag, Class<T> clz, OnTabChangedListener tabListener){
			mActivity = activity;
			mTag = tag;
			mClass = clz;
			mTabListener = tabListener;
			mFragment = activity.getFragmentManager().findFragmentByTag(tag);
		}
		
		@Override
		public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
			// On first selection, the placeholder is built with the current metro id, which is
			// null if no search has finished yet.
			if(mFragment == null) {
				Bundle args = new Bundle();
				args.putString("metroId", mTabListener.getMetroId());
				mFragment = android.app.Fragment.instantiate(mActivity, mClass.getName(), args);
				ft.add(R.id.hidden_fragment,mFragment,mTag);
			}else{
				ft.show(mFragment);
			}
			// Runs on every selection but not on reselection, which does nothing.
			mTabListener.onTabChanged(mTag);
		}
		
		@Override
		public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
			if(mFragment != null){
				ft.hide(mFragment);
			}
		}
		
		@Override
		public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction ft) {
			
		}
	}
	
	/**
	 * Each show, hide or add goes in its own transaction; commitAllowingStateLoss lets a tab
	 * change that arrives after the state is saved still commit.
	 */
	protected OnTabChangedListener mTabListener = new OnTabChangedListener(){
		@Override
		public void onTabChanged(final String type){
			if(type.equals("city-fragment")){
				if(mCityFragment==null){
					Bundle args = new Bundle();
					args.putInt("num", LocationFavoriteFragment.TYPE_CITIES);
					args.putString("color", "#1a1a1a");
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					mCityFragment = (LocationFavoriteFragment) Fragment.instantiate(
							LocationPaneActivity.this,LocationFavoriteFragment.class.getName(),args);
					ft.add(R.id.location_grid_fragment,mCityFragment,type);
					ft.commitAllowingStateLoss();
				}else{
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.show(mCityFragment);
					ft.commitAllowingStateLoss();
				}
				Log.d("Gigbeat","Where you at city fragment?");
				mCityActive = true;
				if(mVenueFragment!=null){
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.hide(mVenueFragment);
					ft.commitAllowingStateLoss();
				}
			}
			if(type.equals("venue-fragment")){
				if(mVenueFragment==null){
					Bundle args = new Bundle();
					args.putInt("num", LocationFavoriteFragment.TYPE_VENUES);
					args.putString("color", "#1a1a1a");
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					mVenueFragment = (LocationFavoriteFragment) Fragment.instantiate(
							LocationPaneActivity.this,LocationFavoriteFragment.class.getName(),args);
					ft.add(R.id.location_grid_fragment,mVenueFragment,type);
					ft.commitAllowingStateLoss();
				}else{
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.show(mVenueFragment);
					ft.commitAllowingStateLoss();
				}
				Log.d("Gigbeat","Where you at venue fragment?");
				mCityActive = false;
				if(mCityFragment!=null){
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.hide(mCityFragment);
					ft.commitAllowingStateLoss();
				}
			}
			
			// The list for this tab was assigned just above, so it is non-null here; before any
			// search succeeds, it keeps its initial content.
			if(mHasLocation){
				if(type.equals("city-fragment")){
					mCityFragment.setSearchResults(mType,mQuery,mMetroId);
				}
				if(type.equals("venue-fragment")){
					mVenueFragment.setSearchResults(mType,mQuery,mMetroId);
				}
			}
		}
		
		@Override
		public String getMetroId(){
			return mMetroId;
		}
	};
	
	public interface OnSearchCompletedListener{
		void onSearchCompleted(int type, String query, Metro[] metros);
	}
	
	/**
	 * For example, a geo search that returns metros A and B gives the visible list A's id, and B
	 * is dropped.
	 */
	protected OnSearchCompletedListener mSearchListener = new OnSearchCompletedListener(){
		@Override
		public void onSearchCompleted(int type, String query, Metro[] metros){
			if(mCityActive){
				if(mCityFragment!=null){
					// Uses only the first metro; a search that found none does not get here.
					mCityFragment.setSearchResults(type, query, metros[0].getMetroId());
				}
			}else{
				if(mVenueFragment!=null){
					mVenueFragment.setSearchResults(type, query, metros[0].getMetroId());
				}
			}
			// Stored after delivery so that the hidden list gets the same results when its tab is
			// next shown.
			mType = type;
			mQuery = query;
			mMetroId = metros[0].getMetroId();
			mHasLocation = true;
		}
	};
	
	private void onRequestLocation(){
		//get last known location and perform search
		mFinder = PlatformFactory.getLastLocationFinder(LocationPaneActivity.this);
		mFinder.setChangedLocationListener(this);
		if(NetworkUtils.isConnectedToNetwork(LocationPaneActivity.this)){
			// With no network or no fix returned, no search starts now; a later onLocationChanged
			// can still start one.
			Location location = mFinder.getLastBestLocation(25, 0L);
			if(location!=null){
				// For example, latitude 51.5 and longitude -0.12 give the query "geo:51.5,-0.12".
				String query = "geo:"+location.getLatitude()+","+location.getLongitude();
				LocationSearchTask task = new LocationSearchTask();
				task.setOnSearchCompletedListener(mSearchListener);
				task.setSearchType(LocationSearchTask.TYPE_GEO);
				task.execute(query);
			}
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// Each update starts another task, and whichever one completes last sets the stored
		// results.
		if(location!=null){
			String query = "geo:"+location.getLatitude()+","+location.getLongitude();
			LocationSearchTask task = new LocationSearchTask();
			task.setOnSearchCompletedListener(mSearchListener);
			task.setSearchType(LocationSearchTask.TYPE_GEO);
			task.execute(query);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}
	
	/**
	 * Each instance runs once; both setters must be called before execute, because doInBackground
	 * reads the search type and onPostExecute reads the listener.
	 */
	static class LocationSearchTask extends AsyncTask<String,Void,Boolean>{
		public static final int TYPE_QUERY = 1;
		public static final int TYPE_GEO = 2;
		private static final String METRO_SEARCH = "https://api.songkick.com/api/3.0/search/locations.json";
		private Metro[] mMetroResults;
		private int mSearchType;
		private String mSearchQuery;
		private OnSearchCompletedListener mListener;
		
		public void setOnSearchCompletedListener(OnSearchCompletedListener listener){
			mListener = listener;
		}
		
		public void setSearchType(int type){
			mSearchType = type;
		}
		
		@Override
		protected Boolean doInBackground(String... params){
			Bundle args = new Bundle();
			// A type other than the two constants sends neither a query nor a location, only the
			// key.
			if(mSearchType==TYPE_QUERY){
				args.putString("query", params[0]);
			}
			if(mSearchType==TYPE_GEO){
				args.putString("location", params[0]);
			}
			mSearchQuery = params[0];
			args.putString("apikey", NativeKeys.getSongkickKey());
			try {
				String response = HttpUtils.openUrl(METRO_SEARCH, 1, args);
				// A null response, no location found, or an HTTP or JSON error, returns false, and
				// then the listener is not called.
				if(response!=null){
					JSONObject json = new JSONObject(response);
					mMetroResults = SongkickParser.parseMetroResults(json.
							getJSONObject("resultsPage").getJSONObject("results").getJSONArray("location"));
					// An empty location array counts as failure, so the listener never receives an
					// empty array.
					return mMetroResults.length > 0;
				}
			} catch (HttpResponseException e) {
				Log.e("Gigbeat","Error with HTTP: "+e.toString());
			} catch (JSONException e){
				Log.e("Gigbeat","Error with JSON: "+e.toString());
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result){
			// Runs on the UI thread, so the listener can change fragments directly.
			if(result){
				if(mListener!=null){
					mListener.onSearchCompleted(mSearchType,mSearchQuery,mMetroResults);
				}
			}
		}
	}

}
