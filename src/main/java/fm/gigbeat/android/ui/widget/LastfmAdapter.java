/*
 * Each call to cacheInBackground fetches one page of the user's top artists from the Last.fm web
 * API, keeps the entries with non-empty names in mArtists, and advances mPage. appendCachedData
 * then hands that page to the wrapped adapter on the UI thread. Paging ends after the last page,
 * or when a request or parse fails.
 */
package fm.gigbeat.android.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import fm.gigbeat.android.jni.NativeKeys;
import fm.gigbeat.android.net.HttpResponseException;
import fm.gigbeat.android.net.HttpUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pages through the Last.fm user's overall top artists, as AllArtistSyncService does, and adds
 * them as {name, id} (id is Last.fm's mbid, often empty) to the wrapped JsonArtistAdapter.
 */
public class LastfmAdapter extends EndlessAdapter {

    private static final String LAST_FM_API_ROOT = "https://ws.audioscrobbler.com/2.0/";

    private Context mContext;
    /**
     * Next page to request, 1-based as sent to the API; it moves on only after a page parses.
     */
    private int mPage = 1;
    /**
     * Holds only the latest page; it is replaced at the start of each fetch, so an append never
     * repeats earlier pages.
     */
    private JSONArray mArtists;

    public LastfmAdapter(Context context, JsonArtistAdapter wrapped, int pendingResource) {
        super(context, wrapped, pendingResource);
        mContext = context;
    }

    @Override
    protected boolean cacheInBackground() {
        mArtists = new JSONArray();

        try {
            Bundle params = new Bundle();
            // User name read from the default shared preferences under lastfm.login.
            params.putString("user", PreferenceManager.getDefaultSharedPreferences(mContext).getString("lastfm.login", ""));
            params.putString("api_key", NativeKeys.getLastfmKey());
            params.putString("format", "json");
            params.putString("method", "user.gettopartists");
            params.putString("period", "overall");
            params.putString("page", String.valueOf(mPage));

            String response = HttpUtils.openUrl(LAST_FM_API_ROOT, 1, params);
            // A null response ends paging; the empty batch is still appended.
            if (response == null) return false;

            JSONObject topArtists = new JSONObject(response).getJSONObject("topartists");
            int totalPages = topArtists.getJSONObject("@attr").getInt("totalPages");

            JSONArray artists = topArtists.getJSONArray("artist");
            for (int i = 0; i < artists.length(); i++) {
                JSONObject artist = artists.getJSONObject(i);
                // Entries with no name are skipped and never listed.
                if (artist.getString("name").equals("")) continue;

                JSONObject entry = new JSONObject();
                entry.put("name", artist.getString("name"));
                entry.put("id", artist.optString("mbid"));
                mArtists.put(entry);
            }
            mPage++;

            // After page 2 of 3, mPage is 3 and loading goes on; after page 3 it is 4 and the
            // pending row goes away.
            return mPage <= totalPages;
        } catch (HttpResponseException e) {
            Log.e("Gigbeat", "Error: " + e.toString());
        } catch (JSONException e) {
            Log.e("Gigbeat", "Error: " + e.toString());
        }
        // Errors end paging; entries parsed before a JSON error stay in mArtists and are still
        // appended.
        return false;
    }

    @Override
    protected void appendCachedData() {
        ((JsonArtistAdapter)getWrappedAdapter()).addArtists(mArtists);
    }

}
