/*
 * Imports a user's artists into the Artists provider from one source, chosen by the intent's
 * "service" extra: Songkick tracked artists, Last.fm top artists, an Rdio collection, or artists
 * in the device's media store. onHandleIntent shows an ongoing notification, loads the songkick_id
 * and name of every stored row into two lists, runs one sync method, and then clears the
 * notification. Every source except Songkick is matched to Songkick by a name search that keeps
 * the first hit, and each candidate gets Last.fm images from getImagesForArtist and a tour end
 * time from parseDate. A row is inserted only when neither its Songkick id nor its name is listed
 * yet; otherwise the row is updated by songkick_id. The two paged sources recurse page by page
 * through the shared mPage counter.
 */
package fm.gigbeat.android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import fm.gigbeat.android.R;
import fm.gigbeat.android.jni.NativeKeys;
import fm.gigbeat.android.net.HttpResponseException;
import fm.gigbeat.android.net.HttpUtils;
import fm.gigbeat.android.provider.GigbeatContract.Artists;
import fm.gigbeat.android.ui.ArtistsActivity;
import fm.gigbeat.android.util.NetworkUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Intent service that handles syncing full artist catalogs from a user's accounts.
 */
public class AllArtistSyncService extends IntentService {
    private static final String TAG = "AllArtistSyncService";

    /**
     * Base endpoint for both Last.fm calls, top artists and artist images; the "method" parameter
     * chooses which.
     */
    private static final String LAST_FM_API_ROOT = "https://ws.audioscrobbler.com/2.0/";
    /**
     * Songkick tracked-artists endpoint; the %s is filled with the stored "songkick.login"
     * username.
     */
    private static final String ARTIST_API = "https://api.songkick.com/api/3.0/users/%s/artists/tracked.json";

    /**
     * Values accepted in the intent's "service" extra, each selecting one sync method in
     * onHandleIntent. Each sync method writes its own number to the sync_account column.
     */
    public static final int SERVICE_SONGKICK = 1;
    public static final int SERVICE_LASTFM = 2;
    public static final int SERVICE_RDIO = 3;
    public static final int SERVICE_LOCAL = 4;

    /**
     * 1-based page index used by the Songkick and Last.fm requests. onHandleIntent resets it to 1,
     * and each handled page increments it before the recursive call for the next page.
     */
    private int mPage;

    /**
     * Songkick ids and names known so far, seeded from the provider and extended on every insert;
     * the insert-or-update choice checks both lists. They live on the instance, so each intent
     * appends the provider rows again; repeated entries do not change a contains check.
     */
    private ArrayList<String> mArtistIds;
    private ArrayList<String> mArtistNames;

    /**
     * Set in onCreate; notification id 1 is used both to show and to cancel.
     */
    private NotificationManager mNotifManager;

    /**
     * Create a new service instance.
     */
    public AllArtistSyncService() {
		// The string names the IntentService worker thread.
		super("AllArtistSyncService");

		mPage = 1;

        mArtistIds = new ArrayList<String>();
        mArtistNames = new ArrayList<String>();
	}

    @Override
    public void onCreate() {
        super.onCreate();

        // onHandleIntent relies on this, and IntentService only calls onHandleIntent after
        // onCreate.
        mNotifManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Handle an incoming intent.
     *
     * @param intent Intent containing the service to sync artists from
     */
    @Override
    public void onHandleIntent(Intent intent) {
        // When offline, the intent is dropped without a notification and without touching the
        // provider.
        if(NetworkUtils.isConnectedToNetwork(this)) {
            notifySyncing();

            // Any exception from a sync method ends the import at that point. Rows already written
            // stay, and cancelSync below still runs.
            try {
                // Get previously added artists to prevent adding duplicates
                Cursor cur = getContentResolver().query(Artists.CONTENT_URI, null, null, null, null);

                // A null cursor leaves both lists as they were.
                if (cur != null) {
                    while (cur.moveToNext()) {
                        mArtistIds.add(cur.getString(cur.getColumnIndex("songkick_id")));
                        mArtistNames.add(cur.getString(cur.getColumnIndex("name")));
                    }

                    cur.close();
                }

                // A missing extra reads as -1 and returns at once; any other unlisted number
                // matches no case.
                int service = intent.getIntExtra("service", -1);

                if(service == -1)
                    return;

                // Each sync starts from the first page
                mPage = 1;

                switch(service) {
                    case SERVICE_SONGKICK: {
                        syncSongkickArtists();
                        break;
                    }
                    case SERVICE_LASTFM: {
                        syncLastfmArtists();
                        break;
                    }
                    case SERVICE_RDIO: {
                        syncRdioArtists();
                        break;
                    }
                    case SERVICE_LOCAL: {
                        syncLocalArtists();
                        break;
                    }
                }
            } catch(Exception e) {
                Log.e("Gigbeat", "Error parsing full list of artists: " + e.toString());
            }

            // Uses the same id 1 that notifySyncing posted, so the ongoing notification is
            // removed.
            cancelSync();
        }
    }

    /**
     * Syncs a full list of all artists that a user is tracking with SongKick.
     *
     * @throws Exception
     */
    private void syncSongkickArtists() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String username = prefs.getString("songkick.login", "");

        // An empty login, which is the default, skips the import entirely.
        if(!username.equals("")) {
            // Get a list of all tracked artists from SongKick
            String url = String.format(ARTIST_API, username);

            Bundle params = new Bundle();
            params.putString("apikey", NativeKeys.getSongkickKey());
            params.putString("page", String.valueOf(mPage));

            String response = HttpUtils.openUrl(url, 1, params);

            Log.d("Gigbeat", "Response: " + response);

            if(response != null) {
                JSONObject obj = new JSONObject(response);
                JSONObject results = obj.getJSONObject("resultsPage");

                // The page count is totalEntries integer-divided by perPage, plus one. For
                // example, 45 entries at 50 per page gives 0 + 1 = 1 page, and 120 entries at 50
                // per page gives 2 + 1 = 3 pages.
                int pages = (int)Math.floor(results.getInt("totalEntries")/results.getInt("perPage")) + 1;

                // Stops when mPage has run past the computed page count.
                if(mPage > pages) {
                    Log.d("Gigbeat", "No pages of artists");
                    return;
                }

                JSONArray artists = results.getJSONObject("results").getJSONArray("artist");

                int length = artists.length();

                for(int i = 0; i < length; i++) {
                    JSONObject artist = artists.getJSONObject(i);

                    ContentValues values = new ContentValues();

                    // One Last.fm images request per artist, made before the insert-or-update
                    // choice.
                    String[] imgs = getImagesForArtist(artist.getString("displayName"));

                    values.put("name", artist.getString("displayName"));
                    values.put("songkick_id", artist.getString("id"));
                    // Rows from this method get sync_account 4.
                    values.put("sync_account", 4);
                    values.put("is_recommendation", 0);

                    // Image slots that came back null are left out of values, so an update keeps
                    // whatever image columns the row already has.
                    if(imgs[0] != null)
                        values.put("thumbnail", imgs[0]);

                    if(imgs[1] != null)
                        values.put("photo_one", imgs[1]);

                    if(imgs[2] != null)
                        values.put("photo_two", imgs[2]);

                    // The tour end goes through parseDate, which stores -1 for a value not in
                    // yyyy-MM-dd form.
                    String onTourUntil = artist.getString("onTourUntil");

                    if(onTourUntil != null) {
                        values.put("on_tour_until", parseDate(artist.getString("onTourUntil")));
                    } else {
                        values.put("on_tour_until", 0);
                    }

                    // Inserts only when both the id and the name are new, then records them so
                    // later pages see them. A known id, or a new id under a known name, becomes an
                    // update keyed on this songkick_id.
                    if(!mArtistIds.contains(artist.getString("id"))) {
                        if(!mArtistNames.contains(artist.getString("displayName"))) {
                            getContentResolver().insert(Artists.CONTENT_URI, values);

                            mArtistIds.add(artist.getString("id"));
                            mArtistNames.add(artist.getString("displayName"));
                        } else {
                            getContentResolver().update(Artists.CONTENT_URI, values,
                                    "songkick_id=?",
                                    new String[] {artist.getString("id")});
                        }


                    } else {
                        getContentResolver().update(Artists.CONTENT_URI, values,
                                "songkick_id=?",
                                new String[] {artist.getString("id")});
                    }
                }

                // Advancing here lets the recursive call below request the next page. Each page
                // adds one nested call, so N pages run N-1 levels deep.
                mPage++;

                // Get additional pages if available
                if(mPage <= pages) {
                    syncSongkickArtists();
                }

            }
        }
    }

    /**
     * Fetches the user's overall Last.fm top artists page by page, searches Songkick for each
     * name, and imports the first match with sync_account 2. Deduplication and the
     * insert-or-update rule are the same as in the Songkick import.
     */
    private void syncLastfmArtists() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String account = preferences.getString("lastfm.login", "");
        preferences.getString("lastfm.sk", "");

        Bundle params = new Bundle();
        params.putString("user", account);
        params.putString("api_key", NativeKeys.getLastfmKey());
        params.putString("format", "json");
        params.putString("method", "user.gettopartists");
        params.putString("period", "overall");
        params.putString("page", String.valueOf(mPage));

        String response = HttpUtils.openUrl(LAST_FM_API_ROOT, 1, params);

        if(response != null) {
            JSONObject obj = new JSONObject(response);
            JSONArray arr = obj.getJSONObject("topartists").getJSONArray("artist");

            int length = arr.length();

            // totalPages from the "@attr" object bounds the recursion at the end of this method.
            JSONObject attrs = obj.getJSONObject("topartists").getJSONObject("@attr");
            int totalPages = attrs.getInt("totalPages");

            for(int i = 0; i < length; i++) {
                JSONObject artist = arr.getJSONObject(i);

                // Blank names are skipped without a search.
                if(!artist.getString("name").equals("")) {
                    String url = "https://api.songkick.com/api/3.0/search/artists.json";

                    Bundle skParams = new Bundle();
                    skParams.putString("query", artist.getString("name"));
                    skParams.putString("apikey", NativeKeys.getSongkickKey());

                    String skResponse = HttpUtils.openUrl(url, 1, skParams);

                    if(skResponse != null) {
                        JSONObject responseObject = new JSONObject(skResponse);
                        JSONObject results = responseObject.getJSONObject("resultsPage");
                        // Searches with no matches may leave out the artist key; that artist is skipped.
                        JSONArray skArray = results.getJSONObject("results").optJSONArray("artist");

                        // Only the first search hit is used, so the stored row carries Songkick's
                        // displayName and id rather than the Last.fm name.
                        if(skArray != null && skArray.length() > 0) {
                            JSONObject skArtist = skArray.getJSONObject(0);

                            ContentValues values = new ContentValues();

                            String[] imgs = getImagesForArtist(skArtist.getString("displayName"));

                            values.put("name", skArtist.getString("displayName"));
                            values.put("songkick_id", skArtist.getString("id"));
                            values.put("sync_account", 2);
                            values.put("is_recommendation", 0);

                            if(imgs[0] != null)
                                values.put("thumbnail", imgs[0]);

                            if(imgs[1] != null)
                                values.put("photo_one", imgs[1]);

                            if(imgs[2] != null)
                                values.put("photo_two", imgs[2]);

                            if(skArtist.getString("onTourUntil") != null) {
                                values.put("on_tour_until", parseDate(skArtist.getString("onTourUntil")));
                            } else {
                                values.put("on_tour_until", 0);
                            }

                            if(!mArtistIds.contains(skArtist.getString("id"))) {
                                if(!mArtistNames.contains(skArtist.getString("displayName"))) {
                                    getContentResolver().insert(Artists.CONTENT_URI, values);

                                    mArtistIds.add(skArtist.getString("id"));
                                    mArtistNames.add(skArtist.getString("displayName"));
                                } else {
                                    getContentResolver().update(Artists.CONTENT_URI, values,
                                            "songkick_id=?",
                                            new String[] {skArtist.getString("id")});
                                }

                            } else {
                                getContentResolver().update(Artists.CONTENT_URI, values,
                                        "songkick_id=?",
                                        new String[] {skArtist.getString("id")});
                            }

                        }
                    }
                }
            }

            // Same recursive paging as the Songkick import, bounded by Last.fm's totalPages.
            mPage++;

            if(mPage <= totalPages) {
                syncLastfmArtists();
            }

        }
    }

    /**
     * Reads the user's Rdio collection in one POST, signed with OAuth using the app's consumer key
     * and secret plus the stored user token and secret. Each name is then imported through a
     * Songkick search with sync_account 3. This source is not paged.
     */
    private void syncRdioArtists() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String token = preferences.getString("rdio.token", "");
        String secret = preferences.getString("rdio.secret", "");

        OAuthConsumer consumer = new CommonsHttpOAuthConsumer(NativeKeys.getRdioKey(), NativeKeys.getRdioSecret());
        // Token and secret come from preferences and are empty strings when never stored.
        consumer.setTokenWithSecret(token, secret);

        Bundle params = new Bundle();
        params.putString("method", "getArtistsInCollection");

        String response = HttpUtils.openUrl("http://api.rdio.com/1/", HttpUtils.POST, params, consumer);

        if(response != null) {
            JSONObject objResponse = new JSONObject(response);

            JSONArray artists = objResponse.getJSONArray("result");

            int length = artists.length();

            for(int i = 0; i < length; i++) {
                JSONObject artist = artists.getJSONObject(i);

                JSONObject entry = new JSONObject();
                entry.put("name", artist.getString("name"));
                entry.put("id", artist.getString("artistKey").substring(1)); // Strip the one-character prefix from the artist key

                if(!artist.getString("name").equals("")) {
                    String url = "https://api.songkick.com/api/3.0/search/artists.json";

                    Bundle skParams = new Bundle();
                    skParams.putString("query", artist.getString("name"));
                    skParams.putString("apikey", NativeKeys.getSongkickKey());

                    String skResponse = HttpUtils.openUrl(url, 1, skParams);

                    if(skResponse != null) {
                        JSONObject responseObject = new JSONObject(skResponse);
                        JSONObject results = responseObject.getJSONObject("resultsPage");

                        // The has check skips names with no Songkick match instead of throwing,
                        // which would abort the whole import.
                        if(results.getJSONObject("results").has("artist")) {
                            JSONArray skArray = results.getJSONObject("results").getJSONArray("artist");

                            if(skArray.length() > 0) {
                                JSONObject skArtist = skArray.getJSONObject(0);

                                ContentValues values = new ContentValues();

                                String[] imgs = getImagesForArtist(skArtist.getString("displayName"));

                                values.put("name", skArtist.getString("displayName"));
                                values.put("songkick_id", skArtist.getString("id"));
                                values.put("sync_account", 3);
                                values.put("is_recommendation", 0);

                                if(imgs[0] != null)
                                    values.put("thumbnail", imgs[0]);

                                if(imgs[1] != null)
                                    values.put("photo_one", imgs[1]);

                                if(imgs[2] != null)
                                    values.put("photo_two", imgs[2]);

                                if(skArtist.getString("onTourUntil") != null) {
                                    values.put("on_tour_until", parseDate(skArtist.getString("onTourUntil")));
                                } else {
                                    values.put("on_tour_until", 0);
                                }

                                if(!mArtistIds.contains(skArtist.getString("id"))) {
                                    if(!mArtistNames.contains(skArtist.getString("displayName"))) {
                                        getContentResolver().insert(Artists.CONTENT_URI, values);

                                        mArtistIds.add(skArtist.getString("id"));
                                        mArtistNames.add(skArtist.getString("displayName"));
                                    } else {
                                        getContentResolver().update(Artists.CONTENT_URI, values,
                                                "songkick_id=?",
                                                new String[] {skArtist.getString("id")});
                                    }

                                } else {
                                    getContentResolver().update(Artists.CONTENT_URI, values,
                                            "songkick_id=?",
                                            new String[] {skArtist.getString("id")});
                                }

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the media store's artist table and imports each name's first Songkick match with
     * sync_account 1.
     */
    private void syncLocalArtists() throws Exception {
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, null, null, null, null);

        while(cursor.moveToNext()) {
            String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));

            // Skips null names and any name containing "unknown" in any letter case, such as
            // "<unknown>" or "Unknown Artist".
            if(artist != null && !artist.toLowerCase().trim().contains("unknown")) {

                String url = "https://api.songkick.com/api/3.0/search/artists.json";

                Bundle skParams = new Bundle();
                skParams.putString("query", artist);
                skParams.putString("apikey", NativeKeys.getSongkickKey());

                String skResponse = HttpUtils.openUrl(url, 1, skParams);

                if(skResponse != null) {
                    JSONObject responseObject = new JSONObject(skResponse);
                    JSONObject results = responseObject.getJSONObject("resultsPage");

                    if(results.getJSONObject("results").has("artist")) {
                        JSONArray skArray = results.getJSONObject("results").getJSONArray("artist");

                        if(skArray.length() > 0) {
                            JSONObject skArtist = skArray.getJSONObject(0);

                            ContentValues values = new ContentValues();

                            String[] imgs = getImagesForArtist(skArtist.getString("displayName"));

                            values.put("name", skArtist.getString("displayName"));
                            values.put("songkick_id", skArtist.getString("id"));
                            values.put("sync_account", 1);
                            values.put("is_recommendation", 0);

                            if(imgs[0] != null)
                                values.put("thumbnail", imgs[0]);

                            if(imgs[1] != null)
                                values.put("photo_one", imgs[1]);

                            if(imgs[2] != null)
                                values.put("photo_two", imgs[2]);

                            String onTourUntil = skArtist.getString("onTourUntil");

                            if(onTourUntil != null) {
                                values.put("on_tour_until", parseDate(skArtist.getString("onTourUntil")));
                            } else {
                                values.put("on_tour_until", 0);
                            }

                            if(!mArtistIds.contains(skArtist.getString("id"))) {
                                if(!mArtistNames.contains(skArtist.getString("displayName"))) {
                                    getContentResolver().insert(Artists.CONTENT_URI, values);

                                    mArtistIds.add(skArtist.getString("id"));
                                    mArtistNames.add(skArtist.getString("displayName"));
                                } else {
                                    getContentResolver().update(Artists.CONTENT_URI, values,
                                            "songkick_id=?",
                                            new String[] {skArtist.getString("id")});
                                }

                            } else {
                                getContentResolver().update(Artists.CONTENT_URI, values,
                                        "songkick_id=?",
                                        new String[] {skArtist.getString("id")});
                            }

                        }
                    }
                }
            }
        }

        cursor.close();
    }

    /**
     * Parse a date string into milliseconds
     *
     * @param tourDate Date string to parse
     */
    private static long parseDate(String tourDate) {
        // A new format is built on each call, so no state is shared between calls. It parses in
        // the device's default time zone, so the result is that day's local midnight in
        // milliseconds since the epoch. A ParseException leaves the result at -1.
        SimpleDateFormat songkickFormat = new SimpleDateFormat("yyyy-MM-dd");
        long time = -1;
        try {
            time = songkickFormat.parse(tourDate).getTime();
        } catch(ParseException e) {
            // Ignore invalid dates
        }

        return time;
    }

    /**
     * Show a notification in the notification bar that gigbeat
     * is syncing.
     */
    private void notifySyncing() {
        // Stays in the notification bar until cancelSync.
        final Notification notif = new Notification(R.drawable.ic_notification_sync,
            getString(R.string.notif_concert_sync),
            System.currentTimeMillis());

        // Tapping the notification opens ArtistsActivity.
        final PendingIntent intent = PendingIntent.getActivity(this, 0,
            new Intent(this, ArtistsActivity.class), 0);

        notif.setLatestEventInfo(this, getString(R.string.notif_concert_new_title),
            getString(R.string.notif_concert_new_detail), intent);
        // The ongoing flag keeps the notification from being swiped away while the sync runs.
        notif.flags += Notification.FLAG_ONGOING_EVENT;

        // Id 1 must match the id in cancelSync.
        mNotifManager.notify(1, notif);
    }

    /**
     * Cancel syncing in the notification bar.
     */
    private void cancelSync() {
        mNotifManager.cancel(1);
    }

    /**
     * Asks Last.fm's artist.getimages for name and returns a three-slot array: slot 0 holds a
     * "largesquare" URL, and slots 1 and 2 hold the first two "extralarge" URLs in response order.
     * Slots with no match stay null. After an HTTP or JSON error, whatever was filled so far is
     * returned.
     */
    public static String[] getImagesForArtist(String name) {
        String[] imgs = new String[3];

        try {
            Bundle params = new Bundle();
            params.putString("method", "artist.getimages");
            params.putString("format", "json");
            params.putString("api_key", NativeKeys.getLastfmKey());
            params.putString("artist", name);

            String response = HttpUtils.openUrl(LAST_FM_API_ROOT, 1, params);

            if(response != null) {
                JSONObject artist = new JSONObject(response);

                JSONArray images = artist.getJSONObject("images").getJSONArray("image");

                int size = images.length();

                // The next slot for an extralarge URL; reaching 3 means both slots are filled, and
                // both loops stop.
                int largeIndex = 1;

                for(int i = 0; i < size; i++) {
                    JSONArray sizes = images.getJSONObject(i).getJSONObject("sizes").getJSONArray("size");

                    boolean isFirst = true;

                    for(int j = 0, sizesSize = sizes.length(); j < sizesSize; j++) {
                        JSONObject image = sizes.getJSONObject(j);

                        // Each largesquare seen before the stop overwrites slot 0. For example,
                        // images [ls a, xl A] and [ls b, xl B] give [b, A, B]: a goes to slot 0
                        // and A to slot 1, then b replaces a, B fills slot 2, and the outer loop
                        // stops.
                        if(image.getString("name").equals("largesquare") && isFirst) {
                            imgs[0] = image.getString("#text");
                        }

                        if(largeIndex >= 3)
                            break;

                        if(image.getString("name").equals("extralarge")) {
                            imgs[largeIndex] = image.getString("#text");
                            largeIndex++;
                        }
                    }

                    if(largeIndex == 3)
                        break;
                }
            }

        } catch(HttpResponseException e) {
            Log.e("Gigbeat", "Error retrieving images for artist: " + e.toString());
        } catch(JSONException e) {
            Log.e("Gigbeat", "Error parsing images for artist: " + e.toString());
        }

        return imgs;
    }
}
