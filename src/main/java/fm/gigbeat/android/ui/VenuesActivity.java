/*
 * Lets the user find venues either by a typed name or by the device's last known location. Both
 * paths check the network, update the subtitle, show a progress dialog and start
 * LocationSearchService with a search type, the query or the coordinates, and mReceiver. The
 * service reports back through mReceiver. On STATUS_FINISHED the result string goes to
 * VenuesFragment and the dialog closes. A LastLocationFinder is created for each location request
 * and cancelled when the activity pauses.
 */
package fm.gigbeat.android.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.location.LastLocationFinder;
import fm.gigbeat.android.service.LocationSearchService;
import fm.gigbeat.android.util.AnalyticsUtils;
import fm.gigbeat.android.util.NetworkUtils;
import fm.gigbeat.android.util.PlatformFactory;
import fm.gigbeat.android.util.UIUtils;

/**
 * Renders a list of venue locations and lets the user search for them by name or by current location.
 */
public class VenuesActivity extends BaseActivity implements LocationListener {
	
	public static final int DIALOG_SEARCHING = 1;
	
	/**
	 * Null until the first location request.
	 */
	private LastLocationFinder mFinder;
	
	/**
	 * STATUS_FINISHED means the search is done: the fragment lists the result and the progress
	 * dialog closes.
	 */
	protected ResultReceiver mReceiver = new ResultReceiver(new Handler()) {
	  	@Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
	        	
	            // Search complete
	        	if(resultCode == LocationSearchService.STATUS_FINISHED) {
	        		
	        		VenuesFragment fragment = (VenuesFragment) getSupportFragmentManager().findFragmentById(R.id.venues_fragment);
	        		// The result is passed on as a raw string; VenuesFragment does the parsing.
	        		fragment.setSearchResult(resultData.getString(LocationSearchService.EXTRA_SEARCH_RESULT));
                    
                    dismissDialog();
	        		
                }
            }
        };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_venues);
    	getActivityHelper().setupActionBar(getString(R.string.venues_title), 0);
    	AnalyticsUtils.getInstance(this).trackPageView("/LocationsList");
    	
    	// Override edit text OnKey events
    	EditText searchEdit = (EditText) findViewById(R.id.location_search_entry);
    	searchEdit.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down event of Enter starts a search, so one press searches once.
				// Returning true keeps the Enter key from reaching the text field.
				if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					onSearchLocation(v);
					return true;
				}
				return false;
			}
    		
    	});
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActivityHelper().setupSubActivity();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	try {
    	  // When no location request has run yet, mFinder is null, and the empty catch swallows
    	  // the exception that cancel then throws.
    	  mFinder.cancel();
    	} catch (Exception e) { }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Only on Honeycomb or later are the venue items added to the options menu.
    	if(UIUtils.isHoneycomb()) {
            getMenuInflater().inflate(R.menu.venues_menu_items, menu);
    	}
    	super.onCreateOptionsMenu(menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	boolean handled = false;
    	
    	// Only the location item is handled here. Other items return false and are not passed to
    	// the superclass.
    	if(item.getItemId() == R.id.menu_location) {
    		onRequestLocation();
    		handled = true;
    	}
    	 
    	return handled;
    	
    }
    
    @Override
    public boolean onCreateActionBarMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.venues_menu_items, menu);
    	return true;
    }
    
    
    public void onSearchLocation(View view) {
    	
    	EditText searchEntry = (EditText) findViewById(R.id.location_search_entry);
        String query = searchEntry.getText().toString();
       
    	// An empty field does nothing and leaves the keyboard up. A field holding only spaces is
    	// not empty, so it is searched.
    	if(!query.equals("")) {
    	
    		InputMethodManager imm = (InputMethodManager)getSystemService(
    				Context.INPUT_METHOD_SERVICE);
    		imm.hideSoftInputFromWindow(searchEntry.getWindowToken(), 0);
    	
    		if(!NetworkUtils.isConnectedToNetwork(this)) {
			    // No connection: Display the no connection dialog & return
			    showDialog(DIALOG_NO_NETWORK);
    		} else {
    	
    			// Update subtitle
    			TextView titleView = (TextView) findViewById(R.id.venue_subtitle);
    			// The subtitle reads the search_results_for text, a space, and then the query.
    			titleView.setText(getString(R.string.search_results_for) + " " + query);
    	
    			// The field is cleared only after the query has been read into a local.
    			searchEntry.setText("");
    	
    			Bundle args = new Bundle();
    	    	// The dialog text travels in the args bundle under "message".
    	    	args.putString("message", getString(R.string.location_searching));
    			displayDialog(DIALOG_PROGRESS_MESSAGE, args);
    
    			// Start async search service
    	    	Intent searchIntent = new Intent(this, LocationSearchService.class);
    	    
    	    	// The service reports back through mReceiver.
    	    	searchIntent.putExtra("fm.gigbeat.android.extra.SEARCH_TYPE", LocationSearchService.TYPE_SEARCH_QUERY);
    	    	searchIntent.putExtra("fm.gigbeat.android.extra.SEARCH_QUERY", query);
    	    	searchIntent.putExtra("fm.gigbeat.android.extra.STATUS_RECEIVER", mReceiver);
    	    	startService(searchIntent);
       
    		}
    		
    	}
    	
    }
    
    private void onRequestLocation() {
    	
    	// A fresh finder is made for each request and replaces the earlier one.
    	mFinder = PlatformFactory.getLastLocationFinder(VenuesActivity.this);
        mFinder.setChangedLocationListener(this);
        
        if(!NetworkUtils.isConnectedToNetwork(this)) {
		    // No connection: Display the no connection dialog & return
		    displayDialog(DIALOG_NO_NETWORK, Bundle.EMPTY);
        } else {
        	
        	Location location = mFinder.getLastBestLocation(25, 0);
    		// Without a last location nothing happens: no subtitle change, no dialog and no
    		// search.
    		if(location != null) {
    			
    			// Update subtitle
    			TextView titleView = (TextView) findViewById(R.id.venue_subtitle);
    			titleView.setText(R.string.search_results_based_on_location);
    			
    			Bundle args = new Bundle();
    	    	args.putString("message", getString(R.string.location_searching));
    			displayDialog(DIALOG_PROGRESS_MESSAGE, args);

    			// Start async search service
    	    	Intent searchIntent = new Intent(this, LocationSearchService.class);
    	    
    	    	searchIntent.putExtra("fm.gigbeat.android.extra.SEARCH_TYPE", LocationSearchService.TYPE_SEARCH_GEO);
    	    	searchIntent.putExtra("fm.gigbeat.android.extra.STATUS_RECEIVER", mReceiver);
    	    	// Latitude and longitude are sent as doubles.
    	    	searchIntent.putExtra("fm.gigbeat.android.extra.SEARCH_LAT", location.getLatitude());
    	    	searchIntent.putExtra("fm.gigbeat.android.extra.SEARCH_LNG", location.getLongitude());
    	    	startService(searchIntent);
    		}
        	
        }
    	
    }
    
    /**
     * Location updates are ignored; only the one-off last location drives a search.
     */
    @Override
	public void onLocationChanged(Location location) { }

	@Override
	public void onProviderDisabled(String provider) { }

	@Override
	public void onProviderEnabled(String provider) { }

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }
	
}
