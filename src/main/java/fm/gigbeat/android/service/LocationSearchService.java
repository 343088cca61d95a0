/*
 * Looks up Songkick locations for a text query or a latitude-longitude pair and reports the
 * outcome to a ResultReceiver supplied by the caller. Each intent is handled on the IntentService
 * worker thread. The receiver first gets STATUS_RUNNING; the chosen search then sends
 * STATUS_FINISHED with the raw JSON response string under EXTRA_SEARCH_RESULT, or STATUS_ERROR
 * with an empty bundle. The receiver is optional: without one the search still runs, and only
 * errors are logged.
 */
package fm.gigbeat.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import fm.gigbeat.android.jni.NativeKeys;
import fm.gigbeat.android.net.HttpResponseException;
import fm.gigbeat.android.net.HttpUtils;

/**
 * Searches Songkick for locations by free-form query or by coordinates
 */
public class LocationSearchService extends IntentService {
    
    /**
     * Also names the worker thread through the constructor.
     */
    private static final String TAG = "LocationSearchService";
    
    /**
     * Callers put a ResultReceiver under this key and one of the TYPE_ values under
     * EXTRA_SEARCH_TYPE.
     */
    public static final String EXTRA_STATUS_RECEIVER = "fm.gigbeat.android.extra.STATUS_RECEIVER";
    public static final String EXTRA_SEARCH_TYPE = "fm.gigbeat.android.extra.SEARCH_TYPE";
    public static final String EXTRA_SEARCH_LAT = "fm.gigbeat.android.extra.SEARCH_LAT";
    public static final String EXTRA_SEARCH_LNG = "fm.gigbeat.android.extra.SEARCH_LNG";
    public static final String EXTRA_SEARCH_QUERY = "fm.gigbeat.android.extra.SEARCH_QUERY";
    public static final String EXTRA_SEARCH_RESULT = "fm.gigbeat.android.extra.SEARCH_RESULT";
    
    /**
     * Result codes the receiver sees in order: RUNNING once, then at most one of ERROR or
     * FINISHED.
     */
    public static final int STATUS_RUNNING = 0x1;
    public static final int STATUS_ERROR = 0x2;
    public static final int STATUS_FINISHED = 0x3;

    /**
     * Values a caller sets in EXTRA_SEARCH_TYPE to pick which search runs.
     */
    public static final int TYPE_SEARCH_GEO = 0x1;
    public static final int TYPE_SEARCH_QUERY = 0x2;
    
    private static final String API_LOCATION_SEARCH = "https://api.songkick.com/api/3.0/search/locations.json";
    
    public LocationSearchService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onHandleIntent(Intent intent) {
        
        // Grab the receiver object
        final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_STATUS_RECEIVER);
        if (receiver != null) {
            receiver.send(STATUS_RUNNING, Bundle.EMPTY);
        }
        
        // Grab the search type we're doing
        final int type = intent.getIntExtra(EXTRA_SEARCH_TYPE, -1);
        
        // A missing extra reads as -1 and, like any unknown type, falls to the empty default: no
        // request is made, and the receiver gets nothing after STATUS_RUNNING.
        switch(type) {
        case TYPE_SEARCH_GEO:
            searchUsingGeo(intent, receiver);
            break;
            
        case TYPE_SEARCH_QUERY:
            searchUsingQuery(intent, receiver);
            break;
            
        default:
        }
        
    }
    
    /**
     * Searches using a free-form text query
     * @param intent Intent that contains information about the search query
     * @param receiver Receiver to be given output information
     */
    private void searchUsingQuery(Intent intent, ResultReceiver receiver) {
        final String query = intent.getStringExtra(EXTRA_SEARCH_QUERY);
        try {
            Bundle params = new Bundle();
            params.putString("apikey", NativeKeys.getSongkickKey());
            params.putString("query", query);
            // A null response and an HttpResponseException both end in STATUS_ERROR with an empty
            // bundle.
            String response = HttpUtils.openUrl(API_LOCATION_SEARCH, 1, params);
            if (response != null) {
                Bundle bundle = new Bundle();
                bundle.putString(EXTRA_SEARCH_RESULT, response);
                
                if (receiver != null) {
                    receiver.send(STATUS_FINISHED, bundle);
                }
            } else {
                if (receiver != null) {
                    receiver.send(STATUS_ERROR, Bundle.EMPTY);
                }
                Log.e("Gigbeat", "Unknown search error");
            } 
        } catch (HttpResponseException e) {
            if (receiver != null) {
                receiver.send(STATUS_ERROR, Bundle.EMPTY);
            }
            Log.e("Gigbeat", "Network error: " + e.toString());            
        }
    }
     
    /**
     * Searches using geolocation information
     * @param intent Intent that contains extra values with geographical information
     * @param receiver Receiver that will be given the location search results (as JSON)
     */
    private void searchUsingGeo(Intent intent, ResultReceiver receiver) {
        
        // If it's a geo query we're supposed to get Lat-lng data
        final double lat = intent.getDoubleExtra(EXTRA_SEARCH_LAT, 1.0);
        // Both coordinates default to 1.0 when their extra is absent, so a missing value still
        // sends a request instead of failing.
        final double lng = intent.getDoubleExtra(EXTRA_SEARCH_LNG, 1.0);
        
        try {
            Bundle params = new Bundle();
            params.putString("apikey", NativeKeys.getSongkickKey());
            // Coordinates are joined in Double's string form; for example, lat 40.0 and lng -3.5
            // give "geo:40.0,-3.5".
            params.putString("location", "geo:" + lat + "," + lng);
            String response = HttpUtils.openUrl(API_LOCATION_SEARCH, 1, params);
            if (response != null) {
                Bundle bundle = new Bundle();
                bundle.putString(EXTRA_SEARCH_RESULT, response);
                
                if (receiver != null) {
                    receiver.send(STATUS_FINISHED, bundle);
                }
            } else {
                if (receiver != null) {
                    receiver.send(STATUS_ERROR, Bundle.EMPTY);
                }
                Log.e("Gigbeat", "Unknown search error");
            }            
        } catch (HttpResponseException e) {
            if (receiver != null) {
                receiver.send(STATUS_ERROR, Bundle.EMPTY);
            }
            Log.e("Gigbeat", "Network error: " + e.toString());
        }
    
    }
    
}
