package fm.gigbeat.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import fm.gigbeat.android.io.LocalArtistSync;
import fm.gigbeat.android.io.RemoteArtistSync;
import fm.gigbeat.android.jni.NativeKeys;
import fm.gigbeat.android.net.HttpResponseException;
import fm.gigbeat.android.net.HttpUtils;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.util.NetworkUtils;
import fm.gigbeat.android.util.UIUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pulls down recommended artists from last.fm, cross references them with Songkick,
 * and stores the matches in the artist database.
 */
public class LastFmService extends IntentService {
    
    
    private static final String TAG = "LastFmService";
    private static final int NOTIF_CONCERT_SYNC = 1;
    
    // Keys
    private String mSessionKey;
    private String mAccount;
    
    // Preference manager for getting the last.fm account settings
    private SharedPreferences mPreferences;
    
    /**
     * Constructor
     */
    public LastFmService() {
        super("LastFmService");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Exits without doing anything when offline. When Wi-Fi-only sync is enabled and Wi-Fi is not
     * connected, it also stops. An empty login or session key skips the sync.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        
        // Only sync when connected to a network
        if (NetworkUtils.isConnectedToNetwork(this)) {
            
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this); 
            final boolean selectNetworkSyncWifiOnly = prefs.getBoolean("preference_sync_wifi", false);
            
            // If we're on Wifi only, and not connected to Wifi, stop the service
            if (selectNetworkSyncWifiOnly) {
                ConnectivityManager connManager = (ConnectivityManager) getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                
                if (connManager != null) {
                    NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    // getNetworkInfo(TYPE_WIFI) is assumed non-null here, so a device without
                    // Wi-Fi hardware would throw.
                    if (!networkInfo.isConnected()) {
                        stopSelf();
                        return;
                    }
                }
            }
                    
            // Get the preferences object for the application
            mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            mAccount = mPreferences.getString("lastfm.login", "");
            mSessionKey = mPreferences.getString("lastfm.sk", "");
                        
            // Make sure we've got an account
            if (!mAccount.equals("") && !mSessionKey.equals("")) {
                
                // Sync recommended artists
                syncRecommendedArtists();
            }
        }
        
    }
    
    /**
     * Pull down top artists, cross reference with database, update artist list
     */
    private void syncTopArtists() {
        
        // Get the preference
        boolean syncArtists = mPreferences.getBoolean("preference_lastfm_sync_artists", true);
        
        // If they've turned off the artist syncing
        if (syncArtists) {
            // Pull in the top artists
            retrieveTopArtists();
        }
    }
    
    /**
     * Pulls down recommended artists from Last.fm and flags them in the database. This
     * basically serves as an automated syncing mechanism to get their top artists.
     */
    private void syncRecommendedArtists() {
        Bundle params = new Bundle();
        params.putString("limit", "25");
        params.putString("api_key", NativeKeys.getLastfmKey());
        params.putString("method", "user.getrecommendedartists");
        params.putString("sk", mSessionKey);
        params.putString("format", "json");
        
        String sigParams;
        // The signature string is the parameter names and values concatenated in alphabetical key
        // order, followed by the secret, then MD5-hashed. format is left out. Any parameter added
        // to params must also be added here in sorted position, or the signature will not match.
        sigParams = "api_key" + NativeKeys.getLastfmKey() + "limit25method" +
                "user.getrecommendedartists" +
                "sk" + mSessionKey;
        String sig = UIUtils.md5(sigParams + NativeKeys.getLastfmSecret());
        params.putString("api_sig", sig);
        
        try {
            String response = HttpUtils.openUrl("https://ws.audioscrobbler.com/2.0/", 1, params);
            Log.d("Gigbeat", "Response: " + response);
            if (response != null) {
                JSONObject o = new JSONObject(response);
                
                JSONObject recommendations = o.getJSONObject("recommendations");                    
                JSONArray artists = recommendations.getJSONArray("artist");
                
                parseArtistResponse(artists, true);
            }            
        } catch (HttpResponseException e) {
            Log.e("Gigbeat", "Error getting recommended artists: " + e.toString());
        } catch (JSONException e) {
            Log.e("Gigbeat", "Error processing recommended artists: " + e.toString());
        }        
        
    }
    
    /**
     * Retrieves top artists from the API
     */
    private void retrieveTopArtists() {
        Bundle params = new Bundle();
        
        params.putString("user", mAccount);
        params.putString("limit", "25");
        params.putString("api_key", NativeKeys.getLastfmKey());
        params.putString("format", "json");
        params.putString("method", "user.gettopartists");
        
        try {
            String response = HttpUtils.openUrl(
                    "https://ws.audioscrobbler.com/2.0/", 1, params);
            
            if (response != null) {
                JSONObject o = new JSONObject(response);
                
                JSONObject topArtists = o.getJSONObject("topartists");
                
                JSONArray artists = topArtists.getJSONArray("artist");
                parseArtistResponse(artists, false);
            }
        } catch (HttpResponseException e) {
            Log.e("Gigbeat", "Error pulling last.fm artists: " + e.toString());
        } catch (JSONException e) {
            Log.e("Gigbeat", "Error parsing last.fm artists:" + e.toString());
        }
    }
    
    /**
     * All existing recommendation rows are deleted before any new ones are matched. If the loop
     * below then throws, the deleted rows are not restored. This delete runs for top-artist
     * results too.
     */
    private void parseArtistResponse(JSONArray artists, boolean isRecommendations) throws JSONException {
        // Delete out old artists from this database lookup
        getContentResolver().delete(GigbeatContract.Artists.CONTENT_URI, 
                "is_recommendation = 1", null);
        
        // Parse out the artist object
        // Reconcile with local database
        JSONObject currArtist; 
        int length = artists.length();
        
        // Initialize the sync operation
        RemoteArtistSync remoteSync = new RemoteArtistSync();
        LocalArtistSync localSync = new LocalArtistSync(getContentResolver());
        
        for (int i = 0; i < length; i++) {
            currArtist = artists.getJSONObject(i);
            
            // Sync remotely
            remoteSync.execute(currArtist.getString("name"));
            // Each name costs one remote lookup. Names with no best match are dropped silently,
            // and all matches are written in a single local batch at the end.
            if (remoteSync.getBestMatch() != null) {
                // Add the best match to the pool of syncs
                JSONObject bestMatch = remoteSync.getBestMatch();
                // The 1 passed here and the recommendation flag go into each batched row
                // unchanged.
                localSync.addBatch(bestMatch, 1, isRecommendations);
            }
        }
        
        // Execute the batched operation locally
        localSync.executeBatch();
    }
}
