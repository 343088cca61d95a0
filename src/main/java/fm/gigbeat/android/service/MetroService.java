/*
 * Finds the user's metro area ID from the device's last known location and marks stored events by
 * whether they belong to it. When an intent is handled with network connectivity, the location
 * finder created in onCreate supplies a location, which is sent as a geo query to the location
 * search endpoint. parseLocation then saves the first result's metro ID to default shared
 * preferences and rewrites the in_metro_area flag of every event through the content resolver. The
 * finder is cancelled once a metro ID is stored, and again in onDestroy.
 */
package fm.gigbeat.android.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import fm.gigbeat.android.jni.NativeKeys;
import fm.gigbeat.android.location.LastLocationFinder;
import fm.gigbeat.android.net.HttpResponseException;
import fm.gigbeat.android.net.HttpUtils;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.util.NetworkUtils;
import fm.gigbeat.android.util.PlatformFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A background service for looking-up the Songkick metro ID of the user's
 * current location.
 * 
 */
public class MetroService extends IntentService implements LocationListener {

	private static final String TAG = "MetroService";
	private static final String API_LOCATION_SEARCH = "https://api.songkick.com/api/3.0/search/locations.json";
	/**
	 * Created in onCreate before any intent is handled, and used by both onHandleIntent and
	 * parseLocation.
	 */
	private LastLocationFinder mFinder;

	public MetroService() {
		super("MetroService");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mFinder = PlatformFactory.getLastLocationFinder(this);
		mFinder.setChangedLocationListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			// Any exception from cancel is ignored so destruction still completes; parseLocation
			// may already have cancelled the finder.
			mFinder.cancel();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (NetworkUtils.isConnectedToNetwork(this) == false) {
			return;
		}

		// Without a location no request is made, and the stored metro and event flags are left as
		// they were.
		Location location = mFinder.getLastBestLocation(25, 0L);

		if (location != null) {
			Bundle parameters = new Bundle();
			parameters.putString("apikey", NativeKeys.getSongkickKey());
			// Coordinates are sent as geo:lat,lng, for example geo:51.5,-0.12.
			parameters.putString("location", "geo:" + location.getLatitude() + ","
					+ location.getLongitude());

			try {
				String response = HttpUtils.openUrl(API_LOCATION_SEARCH, 1, parameters);

				if (response != null) {
					parseLocation(response);
				}
			} catch (HttpResponseException e) {
				Log.e("Gigbeat", "Error getting location: " + e.toString());
			} catch (JSONException e) {
				Log.e("Gigbeat", "Error getting location: " + e.toString());
			}
		}
	}

	/**
	 * The service is registered as the finder's change listener, but it ignores location updates;
	 * only the single result of getLastBestLocation is used.
	 */
	@Override
	public void onLocationChanged(Location location) {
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

	private void parseLocation(String results) throws JSONException {
		// An empty location array makes getJSONObject(0) throw JSONException, which onHandleIntent
		// logs, leaving the stored metro unchanged.
		JSONArray location = new JSONObject(results).getJSONObject("resultsPage")
				.getJSONObject("results").getJSONArray("location");

		// the first search result is taken as the user's metro area
		String metroId = location.getJSONObject(0).getJSONObject("metroArea").getString("id");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putString("preference_metro_area", metroId).commit();

		mFinder.cancel();

		// unset all events to be not in metro area
		ContentValues values = new ContentValues();
		values.put("in_metro_area", 0);
		// Clearing every event first makes sure events of a previously stored metro lose the flag.
		// The second update then sets it only where metro_id equals the new ID, so switching from
		// metro A to B leaves A's events at 0.
		getContentResolver().update(GigbeatContract.Events.CONTENT_URI, values, null, null);

		// set just events that are in metro area to be in metro area
		values = new ContentValues();
		values.put("in_metro_area", 1);
		String selection = "metro_id" + "=?";
		String[] selectionArgs = { metroId };
		getContentResolver().update(GigbeatContract.Events.CONTENT_URI, values, selection,
				selectionArgs);

	}
}
