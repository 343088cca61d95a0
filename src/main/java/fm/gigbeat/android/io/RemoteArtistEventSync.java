/*
 * Fetches one artist's event calendar from the Songkick API and keeps the parsed body for
 * getEvents. The date window runs from the "last_sync" preference, or from today when it is
 * absent, to three years from now. execute must run before getEvents, and a failed request leaves
 * any earlier response in place.
 */
package fm.gigbeat.android.io;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import fm.gigbeat.android.jni.NativeKeys;
import fm.gigbeat.android.net.HttpResponseException;
import fm.gigbeat.android.net.HttpUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteArtistEventSync {

    private static final String API_ARTIST_EVENT_SEARCH =
        "https://api.songkick.com/api/3.0/artists/%s/calendar.json";

    private JSONObject mRawResponse;

    /**
     * Read only for "last_sync"; nothing in this class writes it.
     */
    private SharedPreferences mPreferences;

    public RemoteArtistEventSync(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Query the Songkick API.
     */
    public void execute(String artistSongkickId) {
        try {
            // When "last_sync" has never been set, the window starts today.
            long lastSyncTimestamp = mPreferences.getLong("last_sync", -1);
            Date lastSync = new Date();
            if (lastSyncTimestamp != -1) {
                lastSync = new Date(lastSyncTimestamp);
            }

            SimpleDateFormat songkickDateFormat = new SimpleDateFormat("yyyy-MM-dd");

            Calendar maxDate = Calendar.getInstance();
            maxDate.setTime(new Date());
            // Example: run now with no stored sync time, the window is today through the same day
            // three years later.
            maxDate.add(Calendar.YEAR, 3);

            Calendar leastDate = Calendar.getInstance();
            leastDate.setTime(lastSync);

            // Both bounds are formatted as yyyy-MM-dd in the device's default time zone, the form
            // the query expects.
            String minDateStr = songkickDateFormat.format(leastDate.getTime());
            String maxDateStr = songkickDateFormat.format(maxDate.getTime());

            Bundle queryParams = new Bundle();
            queryParams.putString("apikey", NativeKeys.getSongkickKey());
            queryParams.putString("min_date", minDateStr);
            queryParams.putString("max_date", maxDateStr);
            String data = HttpUtils.openUrl(
                    String.format(API_ARTIST_EVENT_SEARCH, artistSongkickId),
                    1, queryParams);
            // A null body or any exception keeps the previous mRawResponse, so getEvents can
            // return an earlier artist's events.
            if (data != null) {
                mRawResponse = new JSONObject(data);
            }
        } catch (HttpResponseException e) {
            // Ignore
        } catch (JSONException e) {
            // Ignore
        }
    }

    /**
     * Get all events from an artist record.
     *
     * @return Events
     */
    public JSONArray getEvents() {
        // Returns null when no response has been stored or when resultsPage.results.event is
        // missing; a missing path is logged.
        JSONArray eventRefs = null;

        try {
            if (mRawResponse != null) {
                JSONObject resultsPage = mRawResponse
                        .getJSONObject("resultsPage")
                        .getJSONObject("results");
                eventRefs = resultsPage.getJSONArray("event");
            }
        } catch (JSONException e) {
            Log.e("Gigbeat", "Parse exception: " + e.toString());
        }

        return eventRefs;
    }

}
