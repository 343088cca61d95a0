/*
 * Pulls a user's tracked artists, attended calendar events and tracked metro areas from the
 * Songkick API and writes them into the app's content provider. Each intent first checks the
 * network state and the Wi-Fi-only preference, then reads the stored login and runs the three
 * syncs in a fixed order, each gated by its own preference. Every sync fetches page one, works out
 * the page count from its totals, and then fetches the remaining pages with a page parameter.
 * Events and metros first load the ids already stored into mEvents or mLocations, so each parse
 * can choose between an update and an insert.
 */
package fm.gigbeat.android.service;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import fm.gigbeat.android.io.LocalArtistSync;
import fm.gigbeat.android.io.RemoteArtistSync;
import fm.gigbeat.android.jni.NativeKeys;
import fm.gigbeat.android.net.HttpResponseException;
import fm.gigbeat.android.net.HttpUtils;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.util.NetworkUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService runs onHandleIntent on a worker thread, one intent at a time, so the blocking HTTP
 * and provider calls below do not run on the main thread.
 */
public class SongkickService extends IntentService {

    private static final String TAG = "SongkickService";
    /**
     * Each template takes the login name through String.format, while the key and the page number
     * travel in the request params.
     */
    private static final String ARTIST_API = "https://api.songkick.com/api/3.0/users/%s/artists/tracked.json";
    private static final String CALENDAR_API = "https://api.songkick.com/api/3.0/users/%s/calendar.json";
    private static final String METRO_API = "https://api.songkick.com/api/3.0/users/%s/metro_areas/tracked.json";

    private SharedPreferences mPreferences;
    /**
     * The login read on each intent; it is set before any sync method runs and is used to build
     * all three URLs.
     */
    private String mAccount;
    /**
     * Metro ids already in the location cache, refilled by queryExistingLocations before each
     * metro sync and read by parseMetroResponse.
     */
    private ArrayList<String> mLocations;
    /**
     * Songkick event ids already stored, refilled by queryExistingEvents before each calendar sync
     * and read by parseEventResponse.
     */
    private ArrayList<String> mEvents;

    public SongkickService() {
        super("SongkickService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without a connection nothing is done, and IntentService stops itself once its queue is
        // empty.
        if (NetworkUtils.isConnectedToNetwork(this)) {
            // When the Wi-Fi-only preference is on and Wi-Fi is not connected, the whole sync is
            // skipped for this intent.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("preference_sync_wifi", false)) {
                ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                if (connManager != null && !connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                    stopSelf();
                    return;
                }
            }

            if (NetworkUtils.isConnectedToNetwork(this)) {
                mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                // With no stored login the default is returned and all three syncs are skipped.
                mAccount = mPreferences.getString("songkick.login", "");

                // The three syncs run in this order, and an HTTP or JSON failure in one is logged
                // inside it, so the next one still runs.
                if (!mAccount.equals("")) {
                    // sync the tracked artists
                    if (mPreferences.getBoolean("preference_sk_sync_artists", true))
                        syncTrackedArtists();

                    // sync the tracked events
                    if (mPreferences.getBoolean("preference_sk_sync_calendar", true))
                        syncTrackedEvents();

                    // sync the tracked metro areas
                    if (mPreferences.getBoolean("preference_sk_sync_location", true))
                        syncTrackedMetros();
                }
            }
        }
    }

    /**
     * Fetches every page of the user's tracked artists and hands each page to parseArtistResponse,
     * which resolves and stores them.
     */
    private void syncTrackedArtists() {
        String url = String.format(ARTIST_API, mAccount);
        Bundle params = new Bundle();
        // A fresh Bundle is built for each page, so the key has to be put into every one of them.
        params.putString("apikey", NativeKeys.getSongkickKey());

        try {
            // A null response leaves this sync with nothing to do, and nothing is logged.
            String response = HttpUtils.openUrl(url, 1, params);
            if (response != null) {
                JSONObject obj = new JSONObject(response);
                JSONObject results = obj.getJSONObject("resultsPage");
                int totalEntries = results.getInt("totalEntries");
                int perPage = results.getInt("perPage");
                // round up so a partly filled last page is fetched too
                int numPages = 1;
                // numPages stays 1 unless both counts are positive. For example, 101 entries at 50
                // per page gives (101 + 49) / 50 = 3. The long cast keeps the sum from overflowing
                // int before the division.
                if (perPage > 0 && totalEntries > 0)
                    numPages = (int) ((totalEntries + (long) perPage - 1)/perPage);

                // Page one is parsed from the response already in hand, so the loop below starts
                // at 2.
                parseArtistResponse(obj);

                // see if we need to parse more
                if (numPages > 1) {
                    for (int i = 2; i <= numPages; i++) {
                        params = new Bundle();
                        params.putString("apikey", NativeKeys.getSongkickKey());
                        params.putString("page", String.valueOf(i));

                        // A null page is skipped, and the loop goes on with the next page number.
                        response = HttpUtils.openUrl(url, 1, params);
                        if (response != null) {
                            obj = new JSONObject(response);
                            parseArtistResponse(obj);
                        }
                    }
                }
            }

        } catch (HttpResponseException e) {
            // An HTTP or JSON error ends the artist sync at that point, while rows from pages
            // already parsed stay stored.
            Log.e("Gigbeat", "Error getting songkick artists: " + e.toString());
        } catch (JSONException e) {
            Log.e("Gigbeat", "Error getting songkick artists: " + e.toString());
        }
    }

    /**
     * Resolves each artist name on one page through RemoteArtistSync and queues every best match
     * into a single LocalArtistSync batch, which is written once after the loop.
     */
    private void parseArtistResponse(JSONObject response) throws JSONException {
        JSONObject resultsPage = response.getJSONObject("resultsPage");
        RemoteArtistSync artistSync = new RemoteArtistSync();
        LocalArtistSync localArtistSync = new LocalArtistSync(getContentResolver());

        JSONObject results = resultsPage.getJSONObject("results");
        JSONArray artists = results.getJSONArray("artist");
        int len = artists.length();
        for (int i = 0; i < len; i++) {
            JSONObject artist = artists.getJSONObject(i);
            String displayName = artist.getString("displayName");

            // The same RemoteArtistSync is reused for every name, so getBestMatch is read right
            // after each execute, and a null match drops that artist.
            artistSync.execute(displayName);
            if (artistSync.getBestMatch() != null) {
                JSONObject artistObj = artistSync.getBestMatch();
                localArtistSync.addBatch(artistObj, 0);
            }
        }
        // Runs once per page, even when no artist on the page matched.
        localArtistSync.executeBatch();
    }

    /**
     * Fetches every page of the user's calendar entries with reason attendance and stores them as
     * favourite events.
     */
    private void syncTrackedEvents() {
        String url = String.format(CALENDAR_API, mAccount);
        Bundle params = new Bundle();
        params.putString("reason", "attendance");
        params.putString("apikey", NativeKeys.getSongkickKey());

        // mEvents must be loaded before any page is parsed, because parseEventResponse uses it to
        // choose between update and insert.
        queryExistingEvents();

        try {
            String response = HttpUtils.openUrl(url, 1, params);
            if (response != null) {
                JSONObject obj = new JSONObject(response);
                JSONObject results = obj.getJSONObject("resultsPage");
                int totalEntries = results.getInt("totalEntries");
                int perPage = results.getInt("perPage");
                // round up so a partly filled last page is fetched too
                int numPages = 1;
                if (perPage > 0 && totalEntries > 0)
                    numPages = (int) ((totalEntries + (long) perPage - 1)/perPage);

                parseEventResponse(obj);

                // see if we need to parse more
                if (numPages > 1) {
                    for (int i = 2; i <= numPages; i++) {
                        params = new Bundle();
                        params.putString("reason", "attendance");
                        params.putString("apikey", NativeKeys.getSongkickKey());
                        params.putString("page", String.valueOf(i));

                        response = HttpUtils.openUrl(url, 1, params);
                        if (response != null) {
                            obj = new JSONObject(response);
                            parseEventResponse(obj);
                        }
                    }
                }
            }

        } catch (HttpResponseException e) {
            Log.e("Gigbeat", "Error getting songkick calendar: " + e.toString());
        } catch (JSONException e) {
            Log.e("Gigbeat", "Error getting songkick calendar: " + e.toString());
        }
    }

    /**
     * Turns one calendar page into one batch: a known Songkick id gets only is_favorite set to 1,
     * and a new id gets a full insert.
     */
    private void parseEventResponse(JSONObject response) throws JSONException {
        JSONArray calendarEntry = response.getJSONObject("resultsPage").getJSONObject("results").getJSONArray("calendarEntry");
        int len = calendarEntry.length();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        for(int i = 0; i < len; i++) {
            JSONObject entry = calendarEntry.getJSONObject(i);
            JSONObject event = entry.getJSONObject("event");

            ContentValues values = new ContentValues();
            // is_favorite goes into both the update values and the insert values.
            values.put("is_favorite", 1);

            // Matching compares the event's id string against the ids loaded into mEvents.
            if (mEvents.contains(event.getString("id"))) {
                // event already exists, update it
                ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(GigbeatContract.Events.CONTENT_URI);
                builder.withValues(values);
                builder.withSelection("songkick_id = ?", new String[]{ event.getString("id") });

                ops.add(builder.build());
            } else {
                values.put("songkick_id", event.getString("id"));
                values.put("uri", event.getString("uri"));
                values.put("name", event.getString("displayName"));
                values.put("performers", event.getJSONArray("performance").toString());
                if (event.has("venue"))
                    values.put("venue_name", event.getJSONObject("venue").getString("displayName"));

                // venue and start.time are optional, and their columns stay unset when absent.
                // location, start and type are required: a missing one throws JSONException before
                // applyBatch, so nothing from this page is written and the later pages are not
                // fetched.
                JSONObject location = event.getJSONObject("location");
                values.put("city", location.getString("city"));
                values.put("lat", location.getString("lat"));
                values.put("lng", location.getString("lng"));
                // event_date stores parseDate's result, so an unparseable date is stored as -1.
                long eventDate = parseDate(event.getJSONObject("start").getString("date"));
                values.put("event_date", eventDate);

                // 2 = festival, 1 = any other event type
                int eventType = GigbeatContract.Events.TYPE_CONCERT;
                // Only the exact string Festival picks the festival type; any other value,
                // including a different letter case, stays a concert.
                if (event.getString("type").equals("Festival"))
                    eventType = GigbeatContract.Events.TYPE_FESTIVAL;
                values.put("type", eventType);

                if (event.getJSONObject("start").has("time"))
                    values.put("event_time", event.getJSONObject("start").getString("time"));

                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(GigbeatContract.Events.CONTENT_URI);
                builder.withValues(values);

                ops.add(builder.build());
            }
        }

        try {
            // All operations for the page go to the provider in one applyBatch call under the
            // app's authority. The call is still made with an empty list when the page has no
            // entries.
            getContentResolver().applyBatch("fm.gigbeat.android", ops);
        } catch (RemoteException e) {
        } catch (OperationApplicationException e) {
        }
    }

    /**
     * Reloads every stored songkick_id into mEvents. If the query returns null, the list stays
     * empty and every event on the pages is inserted.
     */
    private void queryExistingEvents() {
        mEvents = new ArrayList<String>();

        String[] projection = { "songkick_id" };

        Cursor cur = getContentResolver().query(GigbeatContract.Events.CONTENT_URI,
                projection, null, null, null);

        if (cur != null) {
            while (cur.moveToNext()) {
                // Column 0 is songkick_id, the only column in the projection.
                mEvents.add(cur.getString(0));
            }
            cur.close();
        }
    }

    /**
     * Parses a yyyy-MM-dd string in the device's default time zone and returns local midnight of
     * that day in epoch milliseconds, or -1 when the string does not parse.
     */
    private long parseDate(String tourDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        long time = -1;
        try {
            time = format.parse(tourDate).getTime();
        } catch (ParseException e) {
        }

        return time;
    }

    /**
     * Uses the same paging as the other syncs, but a page after the first ends the loop when its
     * metroArea array is missing or empty.
     */
    private void syncTrackedMetros() {
        String url = String.format(METRO_API, mAccount);
        Bundle params = new Bundle();
        params.putString("apikey", NativeKeys.getSongkickKey());

        // mLocations must be filled first so that parseMetroResponse can choose between update and
        // insert.
        queryExistingLocations();

        try {
            String response = HttpUtils.openUrl(url, 1, params);
            if (response != null) {
                JSONObject obj = new JSONObject(response);
                JSONObject results = obj.getJSONObject("resultsPage");
                int totalEntries = results.getInt("totalEntries");
                int perPage = results.getInt("perPage");
                // round up so a partly filled last page is fetched too
                int numPages = 1;
                if (perPage > 0 && totalEntries > 0)
                    numPages = (int) ((totalEntries + (long) perPage - 1)/perPage);

                parseMetroResponse(obj);

                // see if we need to parse more
                if (numPages > 1) {
                    for (int i = 2; i <= numPages; i++) {
                        params = new Bundle();
                        params.putString("apikey", NativeKeys.getSongkickKey());
                        params.putString("page", String.valueOf(i));

                        response = HttpUtils.openUrl(url, 1, params);
                        if (response != null) {
                            obj = new JSONObject(response);
                            // optJSONArray returns null instead of throwing, so a later page
                            // without metroArea ends the loop without an error. On page one the
                            // same case throws inside parseMetroResponse and is logged below.
                            JSONArray pageAreas = obj.getJSONObject("resultsPage").getJSONObject("results").optJSONArray("metroArea");
                            if (pageAreas == null || pageAreas.length() == 0)
                                break;
                            parseMetroResponse(obj);
                        }
                    }
                }
            }

        } catch (HttpResponseException e) {
            Log.e("Gigbeat", "Error getting songkick metros: " + e.toString());
        } catch (JSONException e) {
            Log.e("Gigbeat", "Error getting songkick metros: " + e.toString());
        }
    }

    /**
     * Builds one batch of location-cache operations for a single page of metro areas.
     */
    private void parseMetroResponse(JSONObject response) throws JSONException {
        JSONArray metroArea = response.getJSONObject("resultsPage").getJSONObject("results").getJSONArray("metroArea");

        int len = metroArea.length();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        for(int i = 0; i < len; i++) {
            JSONObject metro = metroArea.getJSONObject(i);

            // The full values are built for every metro but are used only by the insert branch.
            // Both city and metro_area_label take the display name, and a missing country object
            // throws JSONException.
            ContentValues values = new ContentValues();
            values.put("metro_area", metro.getString("id"));
            values.put("metro_area_label", metro.getString("displayName"));
            values.put("city", metro.getString("displayName"));
            values.put("country", metro.getJSONObject("country").getString("displayName"));
            values.put("is_favorite", 1);

            // An already cached metro only has is_favorite set to 1, so its stored names and
            // country stay unchanged.
            if (mLocations.contains(metro.getString("id"))) {
                // location already exists, update it
                ContentValues updateVals = new ContentValues();
                updateVals.put("is_favorite", 1);

                ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(GigbeatContract.LocationCache.CONTENT_URI);
                builder.withValues(updateVals);
                builder.withSelection("metro_area = ?", new String[]{ metro.getString("id") });

                ops.add(builder.build());
            } else {
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(GigbeatContract.LocationCache.CONTENT_URI);
                builder.withValues(values);

                ops.add(builder.build());
            }
        }

        try {
            getContentResolver().applyBatch("fm.gigbeat.android", ops);
        } catch (RemoteException e) {
        } catch (OperationApplicationException e) {
        }
    }

    /**
     * Reloads every cached metro_area id into mLocations. A null cursor leaves the list empty, so
     * every metro is inserted.
     */
    private void queryExistingLocations() {
        mLocations = new ArrayList<String>();

        String[] projection = { "metro_area" };

        Cursor cur = getContentResolver().query(GigbeatContract.LocationCache.CONTENT_URI,
                projection, null, null, null);

        if (cur != null) {
            while (cur.moveToNext()) {
                mLocations.add(cur.getString(0));
            }
            cur.close();
        }
    }

}
