/*
 * Writes Songkick artist records into the Artists table. addBatch queues an insert unless an
 * artist with the same name is already stored, and executeBatch applies all queued inserts in one
 * call under the "fm.gigbeat.android" authority. execute inserts a single artist at once, without
 * the existence check or the account and recommendation fields. The two short addBatch overloads
 * pass account type 0 and mark the artist as not a recommendation.
 */
package fm.gigbeat.android.io;

import android.content.ContentProviderOperation;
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

public class LocalArtistSync {

    private ArrayList<ContentProviderOperation> mBatchOps;
    private ContentResolver mResolver;

    public LocalArtistSync(ContentResolver resolver) {
        mBatchOps = new ArrayList<ContentProviderOperation>();
        mResolver = resolver;
    }

    public void addBatch(JSONObject json) {
        addBatch(json, 0, false);
    }

    public void addBatch(JSONObject json, int accountType) {
        addBatch(json, accountType, false);
    }

    /**
     * Add to current batch.
     */
    public void addBatch(JSONObject json, int accountType, boolean isRecommendation) {
        // Any JSONException while the values are filled returns without queuing anything.
        ContentValues values = new ContentValues();
        try {
            // Check if the artist already exists
            String[] select = { "_id" };
            String where = "name=?";
            // Duplicates are matched by display name, not Songkick id, and only against stored
            // rows, so names queued earlier in the same batch are not seen.
            String[] whereArgs = { json.getString("displayName") };
            Cursor cursor = mResolver.query(GigbeatContract.Artists.CONTENT_URI,
                    select, where, whereArgs, null);
            // A null cursor is treated as "not found", so the insert is still queued.
            if (cursor != null) {
                boolean exists = cursor.moveToNext();
                cursor.close();
                if (exists) {
                    return;
                }
            }

            Log.v("Gigbeat", "Artist: " + json.getString("displayName"));

            values.put("name", json.getString("displayName"));
            values.put("songkick_id", json.getString("id"));
            values.put("sync_account", accountType);

            // The column is only set when true; otherwise it is left out of the inserted values.
            if (isRecommendation) {
                values.put("is_recommendation", 1);
            }

            // A missing or JSON-null "onTourUntil" leaves the column out, and an unparseable date
            // stores -1.
            if (json.has("onTourUntil") && !json.isNull("onTourUntil")) {
                values.put("on_tour_until",
                        parseDate(json.getString("onTourUntil")));
            }
        } catch (JSONException e) {
            return;
        }

        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(GigbeatContract.Artists.CONTENT_URI);
        builder.withValues(values);
        mBatchOps.add(builder.build());
    }

    /**
     * Execute an immediate operation.
     */
    public void execute(JSONObject json) {
        // A null record is ignored; nothing is checked against existing rows before this insert.
        if (json == null) {
            return;
        }

        ContentValues values = new ContentValues();
        try {
            values.put("name", json.getString("displayName"));
            values.put("songkick_id", json.getString("id"));
            if (json.has("onTourUntil") && !json.isNull("onTourUntil")) {
                values.put("on_tour_until",
                        parseDate(json.getString("onTourUntil")));
            }
        } catch (JSONException e) {
            return;
        }

        mResolver.insert(GigbeatContract.Artists.CONTENT_URI, values);
    }

    /**
     * Batch failures are dropped without logging, and the list is never cleared, so a second call
     * applies the same operations again.
     */
    public void executeBatch() {
        if (mBatchOps.size() == 0) {
            return;
        }

        try {
            mResolver.applyBatch("fm.gigbeat.android", mBatchOps);
        } catch (RemoteException e) {
            // Ignore
        } catch (OperationApplicationException e) {
            // Ignore
        }
    }

    /**
     * Convert a Songkick date string into millis.
     * In the form YYYY-MM-DD.
     *
     * @param songkickDate Songkick date string
     * @return Millis since 12AM epoch
     */
    private long parseDate(String songkickDate) {
        // Returns -1 on a parse error; a valid yyyy-MM-dd string gives midnight of that day in the
        // device's default time zone.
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
