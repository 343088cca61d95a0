/*
 * Shows one venue on a map, starting from the event id and city passed in the launching Intent.
 * When a network is available, onCreate shows a progress dialog and runs VenueInfoTask, which
 * makes two Foursquare requests in the background: an event search that yields a venue id, then a
 * fetch of that venue. The task hands the venue JSON string, or null, to mListener on the UI
 * thread. The listener either fills the header, pins the venue and centres the map, or shows an
 * error dialog that closes the activity. All dialogs are built in onCreateDialog from mMessage,
 * mTitle and mIsError, so these must be set before showDialog is called.
 */
package fm.gigbeat.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import fm.gigbeat.android.R;
import fm.gigbeat.android.jni.NativeKeys;
import fm.gigbeat.android.net.HttpResponseException;
import fm.gigbeat.android.net.HttpUtils;
import fm.gigbeat.android.ui.widget.VenueOverlay;
import fm.gigbeat.android.util.ActivityHelper;
import fm.gigbeat.android.util.AnalyticsUtils;
import fm.gigbeat.android.util.NetworkUtils;
import fm.gigbeat.android.util.SimpleMenu;

import org.json.JSONException;
import org.json.JSONObject;

public class VenueMapActivity extends MapActivity {

	MapView mMapView;
	/**
	 * The three header lines hold the venue name, the street address and the city.
	 */
	TextView mLineOne;
	TextView mLineTwo;
	TextView mLineThree;
	
	/**
	 * These stay null until a venue has loaded, and the directions menu item does nothing while
	 * either is null. They are kept as the strings Foursquare returned so they can go straight
	 * into the map URIs.
	 */
	String mLatitude;
	String mLongitude;
	
	/**
	 * Read only when onCreateDialog builds a dialog, because Android caches a managed dialog per
	 * id until removeDialog drops it.
	 */
	String mMessage;
	String mTitle;
	/**
	 * Picks the alert icon for the basic dialog and makes its button finish the activity. Nothing
	 * in this class sets it back to false.
	 */
	boolean mIsError;
	
	/**
	 * Supplies the compatibility action bar that this MapActivity cannot get from BaseActivity.
	 */
	final ActivityHelper mActivityHelper = ActivityHelper.createInstance(this);
	
	/**
	 * The ids of BaseActivity's dialogs of the same kind, which this activity, a MapActivity,
	 * builds the same way.
	 */
	public static final int DIALOG_NO_NETWORK = 513;
	/**
	 * Ids passed to showDialog and removeDialog and matched in onCreateDialog; they must stay
	 * distinct from one another.
	 */
	public static final int DIALOG_PROGRESS_MESSAGE = 514;
	public static final int DIALOG_BASIC_MESSAGE = 515;
	
	public VenueMapActivity() {
		mIsError = false;
	}
	
	/**
	 * Called from the task's onPostExecute, so these callbacks run on the UI thread and may touch
	 * views directly.
	 */
	VenueInfoTask.OnVenueLoadedListener mListener = new VenueInfoTask.OnVenueLoadedListener() {

		@Override
		public void onVenueLoaded(String response) {
			
			try {
				
				JSONObject venueObject = new JSONObject(response);
				
				// getString throws JSONException when the key is missing, which sends the load
				// into the failure path below.
				mLineOne.setText(venueObject.getString("name"));
				// Foursquare leaves out an address it does not know; the line stays empty then.
				mLineTwo.setText(venueObject.getJSONObject("location").optString("address"));
				// The city comes from the launching Intent, not from the venue JSON.
				mLineThree.setText(getIntent().getStringExtra("city"));
				
				mLatitude = venueObject.getJSONObject("location").getString("lat");
		    	mLongitude = venueObject.getJSONObject("location").getString("lng");
				
				AnalyticsUtils.getInstance(VenueMapActivity.this)
					.trackPageView("/Venues/Map/" + venueObject.getString("name"));
				
				// GeoPoint takes microdegrees. For example, "40.7128" times 1E6 gives 40712800,
				// and the int cast truncates any remaining fraction toward zero.
				final GeoPoint pt = new GeoPoint((int)(Double.valueOf(venueObject.getJSONObject("location").getString("lat")) * 1E6),
						(int)(Double.valueOf(venueObject.getJSONObject("location").getString("lng")) * 1E6));
				// The overlay is given the marker image decoded from the app's drawable resources.
				VenueOverlay overlay = new VenueOverlay(
						new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.ic_list_location_favorite_active)));
				// The pin has the title "Venue" and an empty snippet.
				OverlayItem pin = new OverlayItem(pt, "Venue", "");
				overlay.addOverlay(pin);
				mMapView.getOverlays().add(overlay);
				mMapView.preLoad();
				mMapView.displayZoomControls(true);
				mMapView.setBuiltInZoomControls(true);
				mMapView.getController().setCenter(pt);
				mMapView.getController().animateTo(pt);
				// Zooms to 80% of the deepest level, truncated. For example, a maximum of 21 gives
				// 16.8, which becomes level 16.
				mMapView.getController().setZoom((int)(mMapView.getMaxZoomLevel() * .80));
				// Forces a redraw so the new overlay and centre show up.
				mMapView.invalidate();
				
			} catch (JSONException e) {
				
				Log.e("Gigbeat", "Error loading venue info: " + e.toString());
				// A venue that cannot be pinned is reported as a failed load.
				onLoadFailed(response);
				
			}
			
			// Runs on both branches, so the progress dialog closes whether or not the pin was
			// placed.
			removeDialog(DIALOG_PROGRESS_MESSAGE);
			
		}

		@Override
		public void onLoadFailed(String response) {
			
			// The progress dialog is removed first so only the error dialog stays on screen.
			removeDialog(DIALOG_PROGRESS_MESSAGE);
			
			// Both fields are set before showDialog because onCreateDialog reads them when it
			// builds the dialog.
			mIsError = true;
			mMessage = getString(R.string.error_loading_venue);
			showDialog(DIALOG_BASIC_MESSAGE);
			
		}
		
	};
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Setup content view
        setContentView(R.layout.activity_venuemap);
        
        // Setup action bar
        mActivityHelper.setupActionBar(getString(R.string.action_bar_title_venuemap), 0);
        
        // Setup header view
        Typeface tfGigbeat = Typeface.createFromAsset(getAssets(), "fonts/gigbeat.ttf");
        // Only the first header line, the venue name, uses the font bundled in the assets.
        mLineOne = (TextView) findViewById(R.id.header_line_one);
        mLineOne.setTypeface(tfGigbeat);
        mLineTwo = (TextView) findViewById(R.id.header_line_two);
        mLineThree = (TextView) findViewById(R.id.header_line_three);
        
        // Setup map view
        mMapView = (MapView)findViewById(R.id.venue_map_view);
        
        // Lookup venue info from Foursquare
        if(NetworkUtils.isConnectedToNetwork(this)) {
        
        	// Set before showDialog so the progress dialog is created with the loading text.
        	mMessage = getString(R.string.dialog_venue_loading);
        	showDialog(DIALOG_PROGRESS_MESSAGE);
        
        	VenueInfoTask task = new VenueInfoTask(getIntent().getStringExtra("id"));
        	// The listener must be set before execute, because onPostExecute calls it without
        	// checking for null.
        	task.setOnVenueLoadedListener(mListener);
        	task.execute(new String[] { });
        
        } else {
        
        	// This dialog's button finishes the activity, since nothing can be shown offline.
        	showDialog(DIALOG_NO_NETWORK);
        
        }
        
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mActivityHelper.setupSubActivity();
        mActivityHelper.onPostCreate(savedInstanceState);
        
        // Setup the Action Bar
        onCreateActionBarMenu();
        
    }
    
    /**
     * Turns each item of venues_menu_items into a compatibility action bar button. SimpleMenu only
     * collects the inflated items here and is not shown as a menu. It is called from onPostCreate
     * after the helper has been set up.
     */
    public boolean onCreateActionBarMenu() {
    	
    	// Build action bar buttons from the menu resource
    	SimpleMenu menu = new SimpleMenu(this);
        getMenuInflater().inflate(R.menu.venues_menu_items, menu);
    	
        for(int i = 0; i<menu.size(); i++) {
        	MenuItem item = menu.getItem(i);
        	mActivityHelper.addActionButtonCompatFromMenuItem(item);
        }
        
        return true;
    	
    }
    
    // Inflate the default menu items
    public boolean onCreateActionBarMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.default_menu_items, menu);
      return true;
    }

    public boolean onActionBarOptionsItemSelected(MenuItem item) {
      return false;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Offers the same venue items in the options menu, and returns true so the menu is shown.
    	getMenuInflater().inflate(R.menu.venues_menu_items, menu);
    	super.onCreateOptionsMenu(menu);
    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	boolean handled = false;
    	
    	if(item.getItemId() == R.id.menu_settings) {
    		startActivity(new Intent(this, SettingsActivity.class));
    		handled = true;
    	} else {
    		
    		if(item.getItemId() == R.id.menu_location) {
    		
    			// Call up Google Maps with directions
    			if(mLatitude == null || mLongitude == null) {
    				// Before a venue has loaded this returns false without launching anything.
    				return handled;
    			}
        		
        		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
        				   Uri.parse("http://maps.google.com/maps?daddr=" + mLatitude + "," + mLongitude));
        		try {
        			VenueMapActivity.this.startActivity(intent);
        		} catch (Exception e) {
        			// If starting the first Intent throws, for example because no app handles it,
        			// a geo: URI at zoom 17 is tried instead; this second launch is not wrapped in
        			// a try.
        			Intent mapIntent = new Intent();
        	    	mapIntent.setAction(android.content.Intent.ACTION_VIEW);
        	    	mapIntent.setData(Uri.parse("geo:" + mLatitude + "," + mLongitude + "?z=17"));
        	    	startActivity(mapIntent);
        		}
            
    		}
    	
    		// Every item other than settings, the location item included, reaches this check, and
    		// handled becomes true only if the helper or the superclass claims the item.
    		if(mActivityHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item)) {
    			handled = true;
    		}
    		
    	}
    	
    	return handled;
    	
    }
    
    @Override
    public Dialog onCreateDialog(int type) {
    	
    	// Stays null for any id that the switch does not cover.
    	Dialog dialog = null;
    	
    	switch(type) {
    	case DIALOG_PROGRESS_MESSAGE:
    		
    		ProgressDialog pDialog = new ProgressDialog(this);
    		dialog = pDialog;
    		pDialog.setProgressStyle(R.style.GigbeatProgressIndicator);
    		pDialog.setMessage(mMessage);
    		// An indeterminate spinner with no progress count.
    		pDialog.setIndeterminate(true);
    		break;
    	case DIALOG_NO_NETWORK:
    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.no_network_title));
            builder.setMessage(getString(R.string.no_network_message));
            builder.setNeutralButton(R.string.confirm_dialog, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    VenueMapActivity.this.finish();
                }
            });
            dialog = builder.create();
            break;
            
    	case DIALOG_BASIC_MESSAGE:
    		
    		AlertDialog.Builder msgBuilder = new AlertDialog.Builder(this);
    		// The title comes from mTitle, and the icon is added only for errors.
    		msgBuilder.setTitle(mTitle);
    		msgBuilder.setMessage(mMessage);
    		if(mIsError) {
     			msgBuilder.setIcon(android.R.drawable.ic_dialog_alert);
    		}
    		msgBuilder.setNeutralButton(R.string.confirm_dialog, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // If this is an error dialog, force the user out
                    if(mIsError) {
                       	// An informational dialog just closes, while an error dialog also closes
                       	// the activity.
                       	VenueMapActivity.this.finish();
                    }
                }
            });
            dialog = msgBuilder.create();
    		break;
    		
    	}
    	
    	return dialog;
    	
    }
    
    @Override
	protected boolean isRouteDisplayed() {
		// Required by MapActivity; the map never shows a route.
		return false;
	}
    
    /**
     * Static, so the task holds no implicit reference to the activity and reports only through its
     * listener.
     */
    static class VenueInfoTask extends AsyncTask<String, Void, String> {
    	
    	private String mEventId;
    	private OnVenueLoadedListener mListener;
    	
    	public VenueInfoTask(String eventId) {
    		super();
    		mEventId = eventId;
    	}
    	
    	/**
    	 * onVenueLoaded receives the venue object as a JSON string, and onLoadFailed receives
    	 * null.
    	 */
    	public interface OnVenueLoadedListener {
    		public void onVenueLoaded(String response);
    		public void onLoadFailed(String response);
    	}
    	
    	public void setOnVenueLoadedListener(OnVenueLoadedListener listener) {
    		mListener = listener;
    	}
    	
		@Override
		protected String doInBackground(String... ignore) {
			
			String resultString = null;
			
	    	String clientId = NativeKeys.getFoursquareKey();
	    	String clientSecret = NativeKeys.getFoursquareSecret();
	    	
	    	Bundle params = new Bundle();
	    	// The event search is keyed by a fixed domain value together with the id the activity
	    	// passed in.
	    	params.putString("domain", "songkick.com");
	    	params.putString("id", mEventId);
	    	params.putString("client_id", clientId);
	    	params.putString("client_secret", clientSecret);
	    	
	    	try {
	    	
	    		// Attempt to lookup event on Foursquare
		    	String response = HttpUtils.openUrl("https://api.foursquare.com/v2/events/search", 1, params);
		    	if(response != null) {
	
		    		JSONObject responseObject = new JSONObject(response);
	
		    		// Foursquare response code
		    		int responseCode = responseObject.getJSONObject("meta").getInt("code");
		    		// Foursquare reports its own status in meta.code, so an HTTP response with
		    		// another code counts as a failure.
		    		if(responseCode == 200) {
		    			
		    			String id = responseObject.getJSONObject("response").getJSONObject("event").getString("venueId");
		    			
		    			if(id != null) {
		    				
		    				// Load venue info from Foursquare
		    				Bundle venueParams = new Bundle();
		    		    	// The venue request carries only the client credentials, with the
		    		    	// venue id placed in the URL path.
		    		    	venueParams.putString("client_id", clientId);
		    		    	venueParams.putString("client_secret", clientSecret);
		    				String infoResponse = HttpUtils.openUrl("https://api.foursquare.com/v2/venues/" + id, 1, venueParams);
		    		    	if(infoResponse != null) {
		    		    		
		    		    		JSONObject venueObject = new JSONObject(infoResponse);
		    		    		// Only on a 200 code does resultString become the response.venue
		    		    		// object re-serialized, which is the string that onVenueLoaded
		    		    		// parses.
		    		    		if(venueObject.getJSONObject("meta").getInt("code") == 200) {
		    		    			
		    		    			// Parse response object
		    		    			resultString = venueObject.getJSONObject("response").getJSONObject("venue").toString();
		    		    			
		    		    		}
		    		    		
		    		    	}
	    		    	
		    			}
		    			
		    		}
		    		
		    	}
		    	
	    	} catch (HttpResponseException e) {
	    		
	    		// Errors are logged and swallowed, so the listener still runs, through
	    		// onLoadFailed.
	    		Log.e("Gigbeat", "Http error: " + e.toString());
	    		
	    	} catch (JSONException e) {
	    		
	    		Log.e("Gigbeat", "JSON error: " + e.toString());
	    		
	    	}
	    	
	    	// Return result
			return resultString;
			
		}
    	
    	@Override
        protected void onPostExecute(String response) {
    		
            // Inform listener of result
            if(response != null) {
            	mListener.onVenueLoaded(response);
            } else {
            	// The null result is passed through, so the failure callback gets no detail.
            	mListener.onLoadFailed(response);
            }
        	
    	}
    	
    }

}
