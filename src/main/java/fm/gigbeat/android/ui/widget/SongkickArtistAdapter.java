/*
 * Loads the artists a Songkick user tracks, one page per cacheInBackground call. The username
 * comes from preferences and mPage chooses the page; each artist becomes a {name, id} object in
 * mArtists, which appendCachedData hands to the wrapped JsonArtistAdapter. mPage advances only
 * after a page has parsed, so a failed page is never counted as loaded. An empty username, a null
 * response or any failure returns false.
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
 * Pages through the artists the signed-in Songkick user tracks, as AllArtistSyncService does, and
 * adds them as {name, id} to the wrapped JsonArtistAdapter.
 */
public class SongkickArtistAdapter extends EndlessAdapter {

    private static final String ARTIST_API = "https://api.songkick.com/api/3.0/users/%s/artists/tracked.json";

    private Context mContext;
    /**
     * The next page to ask for, starting at 1; it lives across calls while each call replaces
     * mArtists.
     */
    private int mPage = 1;
    private JSONArray mArtists;

    public SongkickArtistAdapter(Context context, JsonArtistAdapter wrapped, int pendingResource) {
        super(context, wrapped, pendingResource);
        mContext = context;
    }

    @Override
    protected boolean cacheInBackground() {
        mArtists = new JSONArray();
        String username = PreferenceManager.getDefaultSharedPreferences(mContext).getString("songkick.login", "");
        if (username.equals("")) return false;

        try {
            Bundle params = new Bundle();
            params.putString("apikey", NativeKeys.getSongkickKey());
            params.putString("page", String.valueOf(mPage));

            String response = HttpUtils.openUrl(String.format(ARTIST_API, username), 1, params);
            if (response == null) return false;

            JSONObject results = new JSONObject(response).getJSONObject("resultsPage");
            // The same page count as AllArtistSyncService: whole pages plus one.
            int pages = results.getInt("totalEntries") / results.getInt("perPage") + 1;

            // optJSONArray gives null when a page has no artist key, and the loop condition treats
            // that as an empty page.
            JSONArray artists = results.getJSONObject("results").optJSONArray("artist");
            for (int i = 0; artists != null && i < artists.length(); i++) {
                JSONObject artist = artists.getJSONObject(i);
                JSONObject entry = new JSONObject();
                entry.put("name", artist.getString("displayName"));
                entry.put("id", artist.getString("id"));
                mArtists.put(entry);
            }
            mPage++;

            // After page 3 of 3, mPage is 4, so this returns false and no further page is asked
            // for.
            return mPage <= pages;
        } catch (HttpResponseException e) {
            Log.e("Gigbeat", "Error: " + e.toString());
        } catch (JSONException e) {
            Log.e("Gigbeat", "Error: " + e.toString());
        }
        return false;
    }

    @Override
    protected void appendCachedData() {
        ((JsonArtistAdapter)getWrappedAdapter()).addArtists(mArtists);
    }

}
