/*
 * Runs one-off migrations of legacy local data, then removes duplicate artist rows and
 * periodically empties cached files, all on the IntentService worker thread. Each migration is
 * gated by its own boolean in the default SharedPreferences and sets that flag when it finishes,
 * so a completed migration is skipped on every later start. The duplicate sweep runs on every
 * intent, and the cache sweep runs at most once per 30 days, timed by a stored timestamp. The
 * preferences are loaded in onCreate, which runs before onHandleIntent.
 */
package fm.gigbeat.android.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.util.AnalyticsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background service used to handle storage and database housekeeping
 * tasks such as migrating legacy data, cleaning the cache and database duplicates, etc.
 */
public class DataService extends IntentService {
    private static final String TAG = "DataService";

    /**
     * The same external directory FavListViewsFactory reads widget thumbnails from, so emptying it
     * here also drops those thumbnails until they are written again.
     */
    private static final String EXTERNAL_STORAGE_DIR = Environment.getExternalStorageDirectory() +
            "/Android/data/fm.gigbeat.android/cache/";

    /**
     * Holds the LEGACY_* completion flags, the per-account "*.submitted" flags and
     * LAST_CACHE_CLEAN.
     */
    private SharedPreferences mPreferences;

    public DataService() {
        super("DataService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Each migration is checked on its own, so a migration whose flag was never written, such
        // as the checkin check after a null cursor, is tried again on the next intent while
        // finished ones are skipped.
        if(!mPreferences.getBoolean("LEGACY_ARTIST_BACKUP", false)) {
            runLegacyArtistBackup();
        }

        if(!mPreferences.getBoolean("LEGACY_ACCOUNT_CHECK", false)) {
            runLegacyAccountCheck();
        }

        if(!mPreferences.getBoolean("LEGACY_FAVORITES_CHECK", false)) {
            runLegacyFavoritesCheck();
        }

        if(!mPreferences.getBoolean("LEGACY_CHECKIN_CHECK", false)) {
            runLegacyCheckinCheck();
        }

        // The duplicate and cache sweeps are not flag-gated; cleanTheCache applies its own 30-day
        // limit.
        cleanTheDupes();

        cleanTheCache();

        stopSelf();

    }

    /**
     * Used to migrate data from legacy systems. This will scan the local database to find artists
     * that exist both in the device media library and in the local database. Records that only
     * exist locally will have their "should_backup" field set, which will mark them for backup.
     */
    private void runLegacyArtistBackup() {
        // Example: device artists [A, B] and stored artists [A, C] mark only C for backup;
        // matching is an exact, case-sensitive List.contains, so "a" and "A" count as different
        // artists.
        List<String> deviceArtists = getDeviceArtists();
        List<String> gigbeatArtists = getGigbeatArtists();

        ContentValues values = new ContentValues();
        values.put("should_backup", "1");
        for(String artistName : gigbeatArtists) {
            if(!deviceArtists.contains(artistName)) {
                // The update is keyed by name, so every row sharing that name gets should_backup
                // set, not just one.
                getContentResolver().update(
                        GigbeatContract.Artists.CONTENT_URI,
                        values,
                        "name = ?",
                        new String[] { artistName }
                );
            }
        }

        // Written only after the loop; if the process dies partway through, the whole pass reruns,
        // which is harmless because it only sets the same value again.
        mPreferences.edit().putBoolean("LEGACY_ARTIST_BACKUP", true).commit();
    }

    /**
     * Get the list of music artists from the local device media library.
     */
    private List<String> getDeviceArtists() {
        List<String> artists = new ArrayList<String>();

        Cursor cursor = getContentResolver().query(
                MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                null,
                null,
                null,
                null
        );

        if(cursor != null) {
            while(cursor.moveToNext()) {
                String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.ArtistColumns.ARTIST));
                // The case-insensitive substring test drops any name containing "unknown", e.g.
                // "<Unknown>" and also "The Unknowns".
                if(artist != null && !artist.toLowerCase().trim().contains("unknown")) {
                    artists.add(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.ArtistColumns.ARTIST)));
                }
            }
            cursor.close();
        }

        return artists;
    }

    /**
     * Get the list of music artists from the local Gigbeat artist database that were not
     * imported from a sync account.
     */
    private List<String> getGigbeatArtists() {
        List<String> artists = new ArrayList<String>();

        String[] PROJECTION = new String[] { "name" };
        // Only rows with sync_account = 0 are read, so artists that came from a linked account are
        // never marked for backup.
        String selection = "sync_account = 0";
        Cursor cursor = getContentResolver().query(
                GigbeatContract.Artists.CONTENT_URI,
                PROJECTION,
                selection,
                null,
                null
        );

        if(cursor != null) {
            while(cursor.moveToNext()) {
                String artist = cursor.getString(0);
                if(artist != null && !artist.toLowerCase().trim().contains("unknown")) {
                    artists.add(artist);
                }
            }
            cursor.close();
        }

        return artists;
    }

    /**
     * Update stats on sync/auth accounts the user has linked.
     */
    private void runLegacyAccountCheck() {
        // The "*.submitted" flag makes each linked account report at most once, even if this check
        // were to run again.
        if(mPreferences.contains("lastfm.login") && !mPreferences.getBoolean("lastfm.submitted", false)) {
            AnalyticsUtils.getInstance(this).trackVariable(5, "lastfmAccounts", "1");
            mPreferences.edit().putBoolean("lastfm.submitted", true).commit();
        }
        if(mPreferences.contains("songkick.login") && !mPreferences.getBoolean("songkick.submitted", false)) {
            AnalyticsUtils.getInstance(this).trackVariable(5, "songkickAccounts", "1");
            mPreferences.edit().putBoolean("songkick.submitted", true).commit();
        }

        mPreferences.edit().putBoolean("LEGACY_ACCOUNT_CHECK", true).commit();
    }

    /**
     * Use favorites in the old Events database to populate the new favorites database.
     */
    private void runLegacyFavoritesCheck() {
        // Every old Events row with is_favorite = 1 is copied into FavoriteEvents, with its
        // columns renamed to the keys FavListViewsFactory reads.
        Cursor favCursor = getContentResolver().query(
                GigbeatContract.Events.CONTENT_URI,
                null,
                "is_favorite= 1",
                null,
                null
        );

        if(favCursor != null) {
            while(favCursor.moveToNext()) {
                ContentValues values = new ContentValues();

                values.put("display_name",
                        favCursor.getString(favCursor.getColumnIndex("name")));
                values.put("event_uri",
                        favCursor.getString(favCursor.getColumnIndex("uri")));
                values.put("event_id",
                        favCursor.getString(favCursor.getColumnIndex("songkick_id")));
                values.put("event_type",
                        favCursor.getInt(favCursor.getColumnIndex("type")));
                values.put("event_date",
                        favCursor.getLong(favCursor.getColumnIndex("event_date")));

                // The old performers JSON uses nested camelCase fields (artist.displayName,
                // artist.id, billingIndex); these are flattened into display_name, id and
                // billing_index, the keys FavListViewsFactory parses.
                JSONArray artists = new JSONArray();
                try {
                    JSONArray arr = new JSONArray(
                            favCursor.getString(favCursor.getColumnIndex("performers"))
                    );
                    int length = arr.length();
                    for(int i = 0; i < length; i++) {
                        JSONObject a = arr.getJSONObject(i);
                        JSONObject artist = new JSONObject();

                        artist.put("display_name", a.getJSONObject("artist").getString("displayName"));
                        artist.put("billing_index", a.getString("billingIndex"));
                        artist.put("id", a.getJSONObject("artist").getString("id"));

                        artists.put(artist);
                    }
                } catch(JSONException e) {
                    // If parsing fails partway through, artists keeps the performers converted
                    // before the failure, and that partial list is what gets stored.
                    Log.e("Gigbeat", "Error parsing legacy favorites..." + e.toString());
                }

                values.put("performers", artists.toString());

                JSONObject venue = new JSONObject();
                try {
                    venue.put("display_name", favCursor.getString(
                            favCursor.getColumnIndex("venue_name"))
                    );
                    venue.put("city", favCursor.getString(
                            favCursor.getColumnIndex("city")));
                    venue.put("lat", favCursor.getString(
                            favCursor.getColumnIndex("lat")));
                    venue.put("lng", favCursor.getString(
                            favCursor.getColumnIndex("lng")));
                    venue.put("metro_id", favCursor.getString(
                            favCursor.getColumnIndex("metro_id")));
                } catch(JSONException e) {
                    Log.e("Gigbeat", "Error parsing legacy favorites..." + e.toString());
                }

                values.put("venue", venue.toString());

                // Looked up by songkick_id, so an event already present in FavoriteEvents is not
                // inserted a second time if this migration runs again.
                Cursor existing = getContentResolver().query(
                        GigbeatContract.FavoriteEvents.CONTENT_URI,
                        null,
                        "event_id=?",
                        new String[] {
                                favCursor.getString(
                                        favCursor.getColumnIndex("songkick_id")
                                )
                        },
                        null
                );
                if(existing != null) {
                    if(existing.getCount() <= 0) {
                        getContentResolver().insert(GigbeatContract.FavoriteEvents.CONTENT_URI, values);
                    }
                    existing.close();
                }
            }
            favCursor.close();

            // Delete the old Events table completely
            getContentResolver().delete(GigbeatContract.Events.CONTENT_URI, null, null);
        }

        mPreferences.edit().putBoolean("LEGACY_FAVORITES_CHECK", true).commit();
    }

    /**
     * Check for any previous checkins stored on the local database.
     */
    private void runLegacyCheckinCheck() {
        Cursor cur = getContentResolver().query(
                GigbeatContract.EventCheckins.CONTENT_URI,
                null,
                null,
                null,
                null
        );

        if(cur != null) {
            while(cur.moveToNext()) {
                String id = cur.getString(cur.getColumnIndex("event_id"));
                // Each stored checkin is reported by its event_id every time this check runs,
                // until the flag below is set.
                AnalyticsUtils.getInstance(this).trackVariable(4, "checkins", id);
            }
            cur.close();

            if(mPreferences.contains("foursquare.auth") && !mPreferences.getBoolean("foursquare.submitted", false)) {
                AnalyticsUtils.getInstance(this).trackVariable(5, "foursquareAccounts", "1");
                mPreferences.edit().putBoolean("foursquare.submitted", true).commit();
            }

            // Set only inside the non-null branch, so a null cursor leaves the flag unset and the
            // check reruns on the next intent.
            mPreferences.edit().putBoolean("LEGACY_CHECKIN_CHECK", true).commit();
        }
    }

    /**
     * A somewhat naive implementation of a way to discover and remove duplicates from the database.
     */
    private void cleanTheDupes() {
        // Rows are walked in the provider's order, and the first row carrying a given songkick_id
        // or name is kept. Example: (_id 1, id A, name X), (_id 2, id A, name Y), (_id 3, id B,
        // name X) keeps row 1, flags row 2 by id and row 3 by name, and builds the list '2','3'.
        Cursor cur = getContentResolver().query(GigbeatContract.Artists.CONTENT_URI, null, null, null, null);

        if(cur != null) {
            ArrayList<String> ids = new ArrayList<String>();
            ArrayList<String> names = new ArrayList<String>();
            ArrayList<String> deleteRecords = new ArrayList<String>();
            StringBuilder sb = new StringBuilder();
            boolean isFirst = true;
            while(cur.moveToNext()) {
                String id = cur.getString(cur.getColumnIndex("songkick_id"));
                String name = cur.getString(cur.getColumnIndex("name"));
                String recordId = cur.getString(cur.getColumnIndex("_id"));
                // A null songkick_id never counts as a duplicate id; such rows can still be
                // flagged through their name.
                if(id == null || !ids.contains(id)) {
                    ids.add(id);
                }
                else {
                    // Checking deleteRecords keeps a row that repeats both id and name from being
                    // listed twice.
                    if(!deleteRecords.contains(recordId)) {
                        deleteRecords.add(recordId);
                        if(isFirst) {
                            isFirst = false;
                        }
                        else {
                            sb.append(",");
                        }
                        sb.append("'" + recordId+ "'");
                    }
                }
                // Names are compared exactly, so "Band" and "band" are both kept.
                if(!names.contains(name)) {
                    names.add(name);
                }
                else {
                    if(!deleteRecords.contains(recordId)) {
                        deleteRecords.add(recordId);
                        if(isFirst) {
                            isFirst = false;
                        }
                        else {
                            sb.append(",");
                        }
                        sb.append("'" + recordId+ "'");
                    }
                }
            }

            Log.d("Gigbeat", "Records to delete: " + sb.toString());
            cur.close();

            // The quoted, comma-separated ids are placed inside IN (...) as literal SQL rather
            // than as selection arguments.
            int rows = getContentResolver().delete(
                    GigbeatContract.Artists.CONTENT_URI,
                    "_id IN "
                            + "(" + sb.toString() + ")",
                    null
            );
            Log.d("Gigbeat", "Deleted " + rows + " duplicates");
        }
    }

    /**
     * Delete all cached files if the cache has not been cleaned in over a month.
     */
    private void cleanTheCache() {
        // -1 means never cleaned, which forces a clean on the first run.
        long lastCheck = mPreferences.getLong("LAST_CACHE_CLEAN", -1L);
        // 30L * 24 * 60 * 60 * 1000 = 2,592,000,000 ms (30 days); the L matters because this
        // product is larger than Integer.MAX_VALUE (2,147,483,647) and would overflow in int
        // arithmetic.
        if(lastCheck == -1L || System.currentTimeMillis() > lastCheck + 30L * 24 * 60 * 60 * 1000) {
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File externalCache = new File(EXTERNAL_STORAGE_DIR);
                if(externalCache != null) {
                    // Only direct children are deleted; File.delete fails on a directory that is
                    // not empty, so such subdirectories remain.
                    if(externalCache.listFiles() != null && externalCache.listFiles().length > 0) {
                        File[] children = externalCache.listFiles();
                        for(int i = 0; i < children.length; i++) {
                            File f = children[i];
                            f.delete();
                        }
                    }
                }
            }

            // The app's internal files directory is emptied too, whether or not external storage
            // is mounted.
            File internalCache = getFilesDir();
            if(internalCache.listFiles().length > 0) {
                File[] children = internalCache.listFiles();
                for(int i = 0; i < children.length; i++) {
                    File f = children[i];
                    f.delete();
                }
            }

            // The timestamp is written after both sweeps, so the next clean is due 30 days after
            // this one finished.
            mPreferences.edit().putLong("LAST_CACHE_CLEAN", System.currentTimeMillis()).commit();
        }
    }
}
