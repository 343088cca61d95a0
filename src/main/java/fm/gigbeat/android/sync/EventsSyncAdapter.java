/*
 * Pulls the calendar entries a user is attending from a paged remote JSON API and mirrors each
 * event into the local Favorites table. Each sync preloads the songkick_id values already in
 * Favorites into mEvents, then fetches page one, works out the page count and requests the rest by
 * page number. parseResponse flattens each event into columns, stores the performance array as raw
 * JSON text and turns the start date into epoch milliseconds through parseDate. Each page becomes
 * one batch of inserts for unseen ids and updates for known ones, so querySongkickIds must run
 * before parsing.
 */
package fm.gigbeat.android.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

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

public class EventsSyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String CALENDAR_API = "https://api.songkick.com/api/3.0/" +
            "users/%s/calendar.json";

    private Context mContext;
    /**
     * Holds ids of events already stored in Favorites; parseResponse uses it to choose between
     * insert and update.
     */
    private ArrayList<String> mEvents = new ArrayList<>();

    public EventsSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContext = context;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        // Offline runs do nothing and leave syncResult untouched.
        if (NetworkUtils.isConnectedToNetwork(mContext)) {
            querySongkickIds();
            String url = String.format(CALENDAR_API, account.name);
            Bundle args = new Bundle();
            // The reason filter is sent with the first request and repeated for every later page,
            // so all pages come from the same filtered list.
            args.putString("reason", "attendance");
            args.putString("apikey", NativeKeys.getSongkickKey());

            try {
                String response = HttpUtils.openUrl(url, 1, args);

                if (response != null) {
                    JSONObject root = new JSONObject(response);
                    JSONObject resultsPage = root.getJSONObject("resultsPage");
                    int totalEntries = resultsPage.getInt("totalEntries");
                    int perPage = resultsPage.getInt("perPage");
                    // Same ceiling division as the artist sync: 51 entries at 50 per page gives 2
                    // pages.
                    int totalNumPages = (totalEntries + perPage - 1) / perPage;
                    parseResponse(root);
                    if (totalNumPages > 1) {
                        for (int i = 2; i <= totalNumPages; i++) {
                            Bundle moreArgs = new Bundle();
                            moreArgs.putString("reason", "attendance");
                            moreArgs.putString("apikey", NativeKeys.getSongkickKey());
                            moreArgs.putString("page", String.valueOf(i));
                            response = HttpUtils.openUrl(url, 1, moreArgs);
                            
                            // A null page is skipped without stopping the remaining pages.
                            if (response != null) {
                                root = new JSONObject(response);
                                parseResponse(root);
                            }
                        }
                    }
                }
            }
            catch (HttpResponseException re) {
                Log.e("Gigbeat", "Error retrieving user calendar: " + re.toString());
            }
            catch (JSONException je) {
                Log.e("Gigbeat", "Error parsing the calendar response: " + je.toString());
            }
        }
    }

    /**
     * Fields other than venue and start.time are required, and a missing one throws JSONException,
     * which drops the whole page's batch before it is applied.
     */
    private void parseResponse(JSONObject root) throws JSONException {
    	JSONObject resultsPage = root.getJSONObject("resultsPage");
        JSONObject entryObj;

        if (resultsPage.getInt("totalEntries") > 0) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            JSONObject results = resultsPage.getJSONObject("results");
            JSONArray eventArr = results.getJSONArray("calendarEntry");
            int length = eventArr.length();

            for (int i = 0; i < length; i++) {
                entryObj = eventArr.getJSONObject(i);
                JSONObject eventObj = entryObj.getJSONObject("event");
                String id = eventObj.getString("id");

                ContentValues values = new ContentValues();
                values.put("songkick_id", id);
                values.put("uri", eventObj.getString("uri"));
                values.put("name", eventObj.getString("displayName"));
                // Performers are kept as the JSON text of the performance array rather than split
                // into columns.
                values.put("performers", eventObj.getJSONArray("performance").toString());

                // Venue is optional, and without it venue_name is left out of the values.
                if (eventObj.has("venue")) {
                    JSONObject venueObj = eventObj.getJSONObject("venue");
                    values.put("venue_name", venueObj.getString("displayName"));
                }

                JSONObject locObj = eventObj.getJSONObject("location");
                values.put("city", locObj.getString("city"));
                // Coordinates are read with getString, so they are stored in their string form.
                values.put("lat", locObj.getString("lat"));
                values.put("lng", locObj.getString("lng"));

                String date = eventObj.getJSONObject("start").getString("date");
                // A date that does not match yyyy-MM-dd is stored as -1.
                values.put("event_date", parseDate(date));
                values.put("type", eventObj.getString("type"));

                // isNull is true both when time is JSON null and when it is absent, so event_time
                // is set only for a real value.
                if (!eventObj.getJSONObject("start").isNull("time")) {
                    String time = eventObj.getJSONObject("start").getString("time");
                    values.put("event_time", time);
                }

                // Events already stored become updates matched on songkick_id, and all others
                // become inserts.
                if (!mEvents.contains(id)) {
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(GigbeatContract.Favorites.CONTENT_URI);
                    builder.withValues(values);
                    ops.add(builder.build());
                }
                else {
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(GigbeatContract.Favorites.CONTENT_URI);
                    builder.withValues(values);
                    builder.withSelection("songkick_id = ?",
                            new String[] { id });
                    ops.add(builder.build());
                }
            }

            try {
                // Batch failures are caught and dropped, so a failed write is not counted in
                // syncResult.
                mContext.getContentResolver().applyBatch("fm.gigbeat.android", ops);
            } catch (RemoteException | OperationApplicationException ignore) { }
        }
    }

    /**
     * Appends every songkick_id in Favorites to mEvents. A null cursor leaves the list unchanged.
     */
    private void querySongkickIds() {
        final String[] PROJECTION = new String[] { "songkick_id" };
        Cursor cursor = mContext.getContentResolver().query(GigbeatContract.Favorites.CONTENT_URI,
                PROJECTION, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                mEvents.add(cursor.getString(0));
            }

            cursor.close();
        }
    }

    /**
     * Parses yyyy-MM-dd in the default time zone to midnight in epoch milliseconds, or returns -1
     * if parsing fails.
     */
    private long parseDate(String str) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        long date = -1;

        try {
            date = formatter.parse(str).getTime();
        }
        catch (ParseException ignore) { }

        return date;
    }
}
