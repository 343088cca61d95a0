/*
 * Turns Songkick event JSON into insert operations for the Events table, skipping events whose
 * songkick_id is already stored, and applies them as one batch under the "fm.gigbeat.android"
 * authority. setUserMetroArea is called before addBatch; any new event in that metro area sets a
 * flag that shouldNotifyUser reports. The flag is never reset, and clear only empties the
 * operation list, which executeBatch leaves in place. The usual order is setUserMetroArea,
 * addBatch for each event, executeBatch, shouldNotifyUser, then clear before the next run.
 */
package fm.gigbeat.android.io;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import fm.gigbeat.android.provider.GigbeatContract;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalArtistEventSync {

    /**
     * Operations are queued here by addBatch and stay queued until clear is called.
     */
    private ArrayList<ContentProviderOperation> mBatchOps;
    private ContentResolver mResolver;

    private String mUserMetroArea;
    /**
     * Once set to true it stays true for the life of this object.
     */
    private boolean mShouldNotify = false;

    public LocalArtistEventSync(ContentResolver resolver) {
        mBatchOps = new ArrayList<ContentProviderOperation>();
        mResolver = resolver;
    }

    public void setUserMetroArea(String metroArea) {
        mUserMetroArea = metroArea;
    }

    public void clear() {
        mBatchOps.clear();
    }

    public boolean shouldNotifyUser() {
        return mShouldNotify;
    }

    /**
     * Add an event for processing.
     *
     * @param json JSON object
     */
    public void addBatch(String artistId, JSONObject json) {
        // Every getString and getJSONObject below throws JSONException on a missing key; the event
        // is then logged and skipped, and nothing is queued for it.
        ContentValues values = new ContentValues();
        Cursor existing = null;
        try {
            // Identifies as a separate event from regular concerts
            int type = GigbeatContract.Events.TYPE_CONCERT;
            if (json.getString("type").equals("Festival")) {
                type = GigbeatContract.Events.TYPE_FESTIVAL;
            }

            values.put("uri", json.getString("uri"));
            values.put("name", json.getString("displayName"));
            values.put("venue_name",
                    json.getJSONObject("venue").getString("displayName"));
            values.put("lat",
                    json.getJSONObject("location").getString("lat"));
            values.put("lng",
                    json.getJSONObject("location").getString("lng"));
            values.put("city",
                    json.getJSONObject("location").getString("city"));
            // An unparseable date is stored as -1.
            values.put("event_date", parseDate(json.getJSONObject("start")
                    .getString("date")));
            values.put("event_time",
                    json.getJSONObject("start").getString("time"));

            values.put("songkick_id", json.getString("id"));
            values.put("type", type);
            // The performer list is stored as JSON text, not split into rows.
            values.put("performers", json.getJSONArray("performance")
                    .toString());
            values.put("artist_id", artistId);
            String metroArea = json.getJSONObject("venue").getJSONObject("metroArea")
                    .getString("id");
            values.put("metro_id", metroArea);

            // Check if already in the database
            existing = mResolver.query(
                    GigbeatContract.Events.CONTENT_URI,
                    null,
                    "songkick_id=?",
                    new String[] { json.getString("id") },
                    null);
            if (!existing.moveToNext()) {
                // When no user metro area was set, equals is given null and never matches, so the
                // flag stays false.
                if (metroArea.equals(mUserMetroArea)) {
                    mShouldNotify = true;
                }

                ContentProviderOperation.Builder builder =
                        ContentProviderOperation.newInsert(GigbeatContract.Events.CONTENT_URI);
                builder.withValues(values);
                mBatchOps.add(builder.build());
            }
        } catch (JSONException e) {
            Log.e("Gigbeat", "Parse exception: " + e.toString());
        } finally {
            // Runs on both paths, so the cursor is closed even when a JSON key is missing.
            if (existing != null) {
                existing.close();
            }
        }
    }

    /**
     * Execute the add-batch.
     */
    public void executeBatch() {
        // An empty list returns early with a warning, without calling the provider.
        if (mBatchOps.size() == 0) {
            Log.w("Gigbeat", "Empty batch operations for local event sync.");
            return;
        }

        try {
            // All queued inserts are applied in one call; on either exception the failure is only
            // logged and the list is not cleared.
            ContentProviderResult[] results = mResolver.applyBatch("fm.gigbeat.android",
                    mBatchOps);
            for (int i = 0; i < results.length; i++) {
                Log.d("Gigbeat", "Uri: " + results[i].uri);
            }
        } catch (RemoteException e) {
            Log.e("Gigbeat", "Exception: " + e.toString());
        } catch (OperationApplicationException e) {
            Log.e("Gigbeat", "Exception: " + e.toString());
        }
    }

    /**
     * Convert a Songkick date string to millis. It corresponds to YYYY-MM-DD
     * from the API response.
     *
     * @param songkickDate Raw Songkick date
     * @return Millis since 12AM epoch
     */
    private long parseDate(String songkickDate) {
        // Returns -1 when the text can't be parsed; otherwise the result is midnight of that day
        // in the device's default time zone.
        long timestamp = -1;

        SimpleDateFormat songkickFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = songkickFormat.parse(songkickDate);
            timestamp = date.getTime();
        } catch (ParseException e) {
            // Return default
        }

        return timestamp;
    }

}
