/*
 * Refreshes stored artists from Songkick. Each stored name is searched, and the first match's
 * name, id and tour end are written to the row whose songkick_id equals that match's id. Each name
 * is handled in its own try, so an HTTP or JSON error for one artist is logged and the loop moves
 * on to the next.
 */
package fm.gigbeat.android.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import fm.gigbeat.android.jni.NativeKeys;
import fm.gigbeat.android.net.HttpResponseException;
import fm.gigbeat.android.net.HttpUtils;
import fm.gigbeat.android.provider.GigbeatContract.Artists;
import fm.gigbeat.android.util.NetworkUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Intent service that handles getting new artist data for stored artists.
 */
public class ArtistDataService extends IntentService {
    private static final String TAG = "ArtistDataService";

    /**
     * Names of every stored artist, filled in onHandleIntent. The list is created only in
     * onCreate, so later intents to the same instance append again and search earlier names again.
     */
    private ArrayList<String> mArtistNames;

    public ArtistDataService() {
        super("ArtistDataService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mArtistNames = new ArrayList<String>();

    }

    /**
     * Handle an incoming intent.
     *
     * @param intent Intent to be handled
     */
    @Override
    public void onHandleIntent(Intent intent) {
        // When offline, the intent does nothing.
        if(NetworkUtils.isConnectedToNetwork(this)) {
            Cursor cur = getContentResolver().query(Artists.CONTENT_URI, null, null, null, null);

            if (cur != null) {
                while (cur.moveToNext()) {
                    mArtistNames.add(cur.getString(cur.getColumnIndex("name")));
                }

                cur.close();
            }

            for(String name : mArtistNames) {
                String url = "https://api.songkick.com/api/3.0/search/artists.json";

                Bundle skParams = new Bundle();
                skParams.putString("query", name);
                skParams.putString("apikey", NativeKeys.getSongkickKey());

                // An HTTP error, or a response without an "artist" array (getJSONArray throws), is
                // logged and skips only this name.
                try {
                    String skResponse = HttpUtils.openUrl(url, 1, skParams);

                    if(skResponse != null) {
                        JSONObject responseObject = new JSONObject(skResponse);
                        JSONObject results = responseObject.getJSONObject("resultsPage");
                        JSONArray skArray = results.getJSONObject("results").getJSONArray("artist");

                        if(skArray.length() > 0) {
                            // Only the first search hit is used.
                            JSONObject skArtist = skArray.getJSONObject(0);

                            ContentValues values = new ContentValues();

                            values.put("name", skArtist.getString("displayName"));
                            values.put("songkick_id", skArtist.getString("id"));

                            String onTourUntil = skArtist.getString("onTourUntil");

                            if(onTourUntil != null) {
                                values.put("on_tour_until", parseDate(skArtist.getString("onTourUntil")));
                            } else {
                                values.put("on_tour_until", 0);
                            }

                            // The update is keyed on the found id, so a stored row whose
                            // songkick_id differs is left unchanged.
                            getContentResolver().update(Artists.CONTENT_URI, values,
                                    "songkick_id=?",
                                    new String[] {skArtist.getString("id")});
                        }
                    }
                } catch(HttpResponseException e) {
                    Log.e("Gigbeat", "Error updating artists: " + e.toString());
                } catch(JSONException e) {
                    Log.e("Gigbeat", "Error updating artists: " + e.toString());
                }
            }
        }
    }

    /**
     * Parse a date string into milliseconds
     *
     * @param tourDate Date string to parse
     */
    private static long parseDate(String tourDate) {
        // Parses in the default time zone to local midnight in milliseconds since the epoch; an
        // unparseable string yields -1.
        SimpleDateFormat songkickFormat = new SimpleDateFormat("yyyy-MM-dd");
        long time = -1;
        try {
            time = songkickFormat.parse(tourDate).getTime();
        } catch(ParseException e) {
            // Ignore invalid dates
        }

        return time;
    }
}
