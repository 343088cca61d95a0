/*
 * Searches Songkick for artists by a text term and keeps the parsed response. execute must run
 * first; getBestMatch then returns the first record and getAllMatches the whole array. Errors are
 * swallowed, and each getter returns null when no usable response or path exists.
 */
package fm.gigbeat.android.io;

import android.os.Bundle;

import fm.gigbeat.android.jni.NativeKeys;
import fm.gigbeat.android.net.HttpResponseException;
import fm.gigbeat.android.net.HttpUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteArtistSync {

    private static final String API_ARTIST_SEARCH =
        "https://api.songkick.com/api/3.0/search/artists.json";

    private JSONObject mRawResponse;

    public RemoteArtistSync() {
    }

    /**
     * Query the Songkick API.
     */
    public void execute(String artistSearchTerm) {
        // HTTP and JSON errors are ignored, and a null body leaves any earlier response in place.
        try {
            Bundle queryParams = new Bundle();
            queryParams.putString("apikey", NativeKeys.getSongkickKey());
            queryParams.putString("query", artistSearchTerm);
            String data = HttpUtils.openUrl(API_ARTIST_SEARCH, 1,
                    queryParams);
            if (data != null) {
                mRawResponse = new JSONObject(data);
            }
        } catch (HttpResponseException e) {
            // Ignore
        } catch (JSONException e) {
            // Ignore
        }
    }

    /**
     * Get the first result in the collection of returned matches.
     *
     * @return Artist record
     */
    public JSONObject getBestMatch() {
        // Null is returned when nothing was stored or the path resultsPage.results.artist is
        // missing.
        JSONObject artistRef = null;

        try {
            if (mRawResponse != null) {
                JSONArray artistsArr = mRawResponse
                        .getJSONObject("resultsPage")
                        .getJSONObject("results")
                        .getJSONArray("artist");
                // An empty array makes getJSONObject(0) throw, and the catch turns that into a
                // null result.
                artistRef = artistsArr.getJSONObject(0);
            }
        } catch (JSONException e) {
            // Ignore
        }

        return artistRef;
    }

    /**
     * Get all matches for an artist.
     *
     * @return Artist records
     */
    public JSONArray getAllMatches() {
        // Returns the full match list, in the order the response gives, or null on the same
        // conditions as getBestMatch.
        JSONArray artistRefs = null;

        try {
            if (mRawResponse != null) {
                JSONObject resultsPage = mRawResponse.getJSONObject("resultsPage")
                        .getJSONObject("results");
                artistRefs = resultsPage.getJSONArray("artist");
            }
        } catch (JSONException e) {
            // Ignore
        }

        return artistRefs;
    }

}
