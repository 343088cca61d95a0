/*
 * Pulls a user's tracked artists from a paged remote JSON API and mirrors them into the local
 * Artists table. Each sync first loads the songkick_id values already stored, then fetches page
 * one, works out the page count from its totals, and requests each remaining page with a page
 * parameter. parseResponse turns each page into one batch of inserts for new ids and updates for
 * known ids, and parseDate converts an optional end-of-tour date to epoch milliseconds. The id
 * list in mArtists links the preload to the parsing, so querySongkickIds has to run before any
 * page is parsed.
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

public class ArtistSyncAdapter extends AbstractThreadedSyncAdapter {
    /**
     * The account name replaces %s, so the account's name serves as the user segment of the path.
     */
    private static final String ARTIST_API = "https://api.songkick.com/api/3.0/" +
            "users/%s/artists/tracked.json";

    private Context mContext;
    /**
     * Holds ids of artists already in the provider; parseResponse checks it to choose between
     * insert and update.
     */
    private ArrayList<String> mArtists = new ArrayList<>();

    public ArtistSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContext = context;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // With no connection the method returns at once and leaves syncResult untouched, so the
        // run is not recorded as failed.
        if (NetworkUtils.isConnectedToNetwork(mContext)) {
            // This has to happen before parsing so that rows already stored are updated rather
            // than inserted again.
            querySongkickIds();
            String url = String.format(ARTIST_API, account.name);
            Bundle args = new Bundle();
            args.putString("apikey", NativeKeys.getSongkickKey());

            try {
                String response = HttpUtils.openUrl(url, 1, args);
                Log.d("Gigbeat", "Tracked artists: " + response);

                // A null response is treated as nothing to sync, and neither pagination nor
                // parsing happens.
                if (response != null) {
                    JSONObject root = new JSONObject(response);
                    JSONObject resultsPage = root.getJSONObject("resultsPage");
                    int totalEntries = resultsPage.getInt("totalEntries");
                    int perPage = resultsPage.getInt("perPage");
                    // Ceiling division gives the page count: 120 entries at 50 per page gives (120
                    // + 49) / 50 = 3 pages, and exactly 100 gives 2. A perPage of zero would throw
                    // ArithmeticException, which neither catch clause handles.
                    int totalNumPages = (totalEntries + perPage - 1) / perPage;
                    // Page one is parsed from the response already in hand, so the loop starts at
                    // page 2.
                    parseResponse(root);
                    if (totalNumPages > 1) {
                    	for (int i = 2; i <= totalNumPages; i++) {
                    		// Each page gets a fresh Bundle that carries the key again plus the
                    		// page number as a string.
                    		Bundle moreArgs = new Bundle();
                            moreArgs.putString("apikey", NativeKeys.getSongkickKey());
                            moreArgs.putString("page", String.valueOf(i));
                            response = HttpUtils.openUrl(url, 1, moreArgs);
                            
                            // A null page is skipped and the loop goes on to the next page number.
                            if (response != null) {
                            	root = new JSONObject(response);
                            	parseResponse(root);
                            }
                    	}
                    }
                }
            } catch (HttpResponseException e) {
                // Counting HTTP failures as I/O exceptions makes the sync framework record a soft
                // error, and JSON failures are counted as parse errors below.
                syncResult.stats.numIoExceptions++;
                Log.e("Gigbeat", "Error response: " + e.toString());
            } catch (JSONException e) {
                syncResult.stats.numParseExceptions++;
                Log.e("Gigbeat", "Error parsing response: " + e.toString());
            }
        }
    }

    /**
     * Builds every operation for one page and applies them in a single applyBatch call. A missing
     * required field (id, displayName or results.artist) throws JSONException before the batch is
     * applied, so nothing from that page is written.
     */
    private void parseResponse(JSONObject root) throws JSONException {
    	JSONObject resultsPage = root.getJSONObject("resultsPage");

        // When totalEntries is zero the results object is never read, so its absence causes no
        // exception.
        if (resultsPage.getInt("totalEntries") > 0) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            JSONObject results = resultsPage.getJSONObject("results");
            JSONArray artistArr = results.getJSONArray("artist");

            int length = artistArr.length();

            for (int i = 0; i < length; i++) {
                JSONObject artObj = artistArr.getJSONObject(i);
                String id = artObj.getString("id");

                ContentValues values = new ContentValues();
                values.put("name", artObj.getString("displayName"));
                values.put("songkick_id", id);
                values.put("sync_account", 1);

                // The field may be absent or JSON null, and in both cases on_tour_until is left
                // out of the values, so an update keeps the stored value. A string that does not
                // match yyyy-MM-dd is stored as -1 by parseDate.
                if (artObj.has("onTourUntil") && !artObj.isNull("onTourUntil")) {
                    long tourDate = parseDate(artObj.getString("onTourUntil"));
                    values.put("on_tour_until", tourDate);
                }

                // Known ids become updates matched on songkick_id, and all other ids become
                // inserts.
                if (!mArtists.contains(id)) {
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(GigbeatContract.Artists.CONTENT_URI);
                    builder.withValues(values);
                    ops.add(builder.build());
                }
                else {
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(GigbeatContract.Artists.CONTENT_URI);
                    builder.withValues(values);
                    builder.withSelection("songkick_id = ?", new String[]{id});
                    ops.add(builder.build());
                }
            }

            try {
                // A RemoteException or OperationApplicationException is caught and dropped here,
                // so syncResult does not reflect a failed write.
                mContext.getContentResolver().applyBatch("fm.gigbeat.android", ops);
            } catch (RemoteException | OperationApplicationException ignore) { }
        }

    }

    /**
     * Appends every songkick_id in the Artists table to mArtists. A null cursor leaves the list as
     * it was.
     */
    private void querySongkickIds() {
        final String[] PROJECTION = new String[] { "songkick_id" };
        Cursor cursor = mContext.getContentResolver().query(GigbeatContract.Artists.CONTENT_URI,
                PROJECTION, null, null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                mArtists.add(cursor.getString(0));
            }

            cursor.close();
        }
    }

    /**
     * Parses yyyy-MM-dd in the default time zone to midnight in epoch milliseconds, and returns -1
     * when the text does not parse.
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
