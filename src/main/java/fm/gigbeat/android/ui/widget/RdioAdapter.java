/*
 * Fetches the signed-in Rdio user's whole collection for an endless list. cacheInBackground sends
 * one OAuth-signed POST using the stored token and secret, and turns each artist in the response's
 * result array into a {name, id} object in mArtists. appendCachedData then passes that array to
 * the wrapped JsonArtistAdapter. mArtists is the only state the two methods share, so
 * appendCachedData must follow the cacheInBackground call that filled it. A request or parse
 * failure is logged, and only the entries added before it are kept.
 */
package fm.gigbeat.android.ui.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import fm.gigbeat.android.jni.NativeKeys;
import fm.gigbeat.android.net.HttpResponseException;
import fm.gigbeat.android.net.HttpUtils;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the Rdio user's collection in one signed request, as AllArtistSyncService does (Rdio is
 * not paged), and adds the artists as {name, id} to the wrapped JsonArtistAdapter.
 */
public class RdioAdapter extends EndlessAdapter {

    private Context mContext;
    /**
     * Replaced at the start of each load, so appendCachedData adds only that load's artists and
     * never the ones from an earlier load.
     */
    private JSONArray mArtists;

    public RdioAdapter(Context context, JsonArtistAdapter wrapped, int pendingResource) {
        super(context, wrapped, pendingResource);
        mContext = context;
    }

    @Override
    protected boolean cacheInBackground() {
        mArtists = new JSONArray();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        try {
            OAuthConsumer consumer = new CommonsHttpOAuthConsumer(NativeKeys.getRdioKey(), NativeKeys.getRdioSecret());
            // The access token and secret come from the default preferences under rdio.token and
            // rdio.secret; the consumer key and secret come from NativeKeys.
            consumer.setTokenWithSecret(preferences.getString("rdio.token", ""), preferences.getString("rdio.secret", ""));

            Bundle params = new Bundle();
            params.putString("method", "getArtistsInCollection");

            String response = HttpUtils.openUrl("http://api.rdio.com/1/", HttpUtils.POST, params, consumer);
            // A null response adds no artists, and the method still returns false below.
            if (response != null) {
                JSONArray artists = new JSONObject(response).getJSONArray("result");
                for (int i = 0; i < artists.length(); i++) {
                    JSONObject artist = artists.getJSONObject(i);
                    JSONObject entry = new JSONObject();
                    entry.put("name", artist.getString("name"));
                    // Strip the one-character prefix from the artist key
                    entry.put("id", artist.getString("artistKey").substring(1));
                    mArtists.put(entry);
                }
            }
        } catch (HttpResponseException e) {
            Log.e("Gigbeat", "Error: " + e.toString());
        } catch (JSONException e) {
            Log.e("Gigbeat", "Error: " + e.toString());
        }
        // The whole collection comes at once.
        return false;
    }

    @Override
    protected void appendCachedData() {
        ((JsonArtistAdapter)getWrappedAdapter()).addArtists(mArtists);
    }

}
