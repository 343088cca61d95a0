/*
 * Exercises HttpUtils.openUrl for a GET, a form POST and an OAuth-signed POST, then its error
 * paths, saveFile and decodeParams. Every test runs against the servers started before it. Request
 * parameters are built as Bundle strings by params, and responses are parsed with org.json to
 * confirm that what was sent arrived intact.
 */
package fm.gigbeat.android.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.jni.NativeKeys;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServers;

@RunWith(GigbeatTestRunner.class)
public class HttpUtilsTest {

    @Before
    public void startServers() {
        StandInServers.start();
    }

    /**
     * Takes alternating keys and values and puts each pair into a Bundle as strings.
     */
    private static Bundle params(String... pairs) {
        Bundle params = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) params.putString(pairs[i], pairs[i + 1]);
        return params;
    }

    @Test
    public void getSendsTheParamsInTheQuery() throws Exception {
        // Method 1 is the GET case. The non-ASCII query must survive encoding to get exactly one
        // match and its display name back.
        String body = HttpUtils.openUrl("https://api.songkick.com/api/3.0/search/artists.json", 1,
                params("apikey", NativeKeys.getSongkickKey(), "query", "björk"));
        JSONObject page = new JSONObject(body).getJSONObject("resultsPage");
        assertEquals(1, page.getInt("totalEntries"));
        assertEquals("Björk", page.getJSONObject("results").getJSONArray("artist").getJSONObject(0).getString("displayName"));
    }

    @Test
    public void postSendsAFormBody() throws Exception {
        // The shout holds an ampersand and spaces. It must be form-encoded to come back whole
        // instead of being cut at the ampersand.
        String body = HttpUtils.openUrl("https://api.foursquare.com/v2/checkins/add", HttpUtils.POST,
                params("oauth_token", "foursquare-access-gigbeat-fan", "venueId", "4ac0000000000000000601",
                        "shout", "Front row & loud", "broadcast", "public"));
        assertEquals("Front row & loud", new JSONObject(body).getJSONObject("response").getJSONObject("checkin").getString("shout"));
    }

    @Test
    public void signedOverloadSignsTheRequest() throws Exception {
        // The four-argument overload signs the request with this consumer and its access token and
        // secret.
        CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(NativeKeys.getRdioKey(), NativeKeys.getRdioSecret());
        consumer.setTokenWithSecret("rdio-access-gigbeat-fan", "rdio-secret-gigbeat-fan");
        String body = HttpUtils.openUrl("http://api.rdio.com/1/", HttpUtils.POST, params("method", "getArtistsInCollection"), consumer);
        assertEquals("Radiohead", new JSONObject(body).getJSONArray("result").getJSONObject(0).getString("name"));
    }

    @Test
    public void notFoundThrowsWithItsCode() {
        // A 404 answer is raised as HttpResponseException carrying the status code, not returned
        // as a body.
        HttpResponseException e = assertThrows(HttpResponseException.class, () -> HttpUtils.openUrl(
                "https://api.showlist.example/artists/1001/profile.json", 1, Bundle.EMPTY));
        assertEquals(404, e.getResponseCode());
    }

    @Test
    public void unreachableHostGivesNull() throws Exception {
        // An unreachable host gives null instead of an exception, and null params are accepted.
        assertNull(HttpUtils.openUrl("http://unreachable.example/", 1, null));
    }

    @Test
    public void saveFileWritesTheBody() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "radiohead-1.avatar");
        // Returns true once the body has been written to the given path.
        assertTrue(HttpUtils.saveFile("http://img.example/lastfm/radiohead-1-largesquare.png", file.getPath()));
        byte[] png = Files.readAllBytes(file.toPath());
        // The file must start with the first four bytes of the PNG signature.
        assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(png, 4));
        // The same path without the .png suffix makes saveFile return false.
        assertFalse(HttpUtils.saveFile("http://img.example/lastfm/radiohead-1-largesquare", file.getPath()));
    }

    @Test
    public void decodeParamsDecodesNamesAndValues() {
        // %2B decodes to '+' while a bare '+' becomes a space and %3D becomes '='. A name with no
        // '=' maps to an empty string.
        Bundle params = HttpUtils.decodeParams("oauth_token=a%2Bb&oauth_verifier=x+y%3D&flag");
        assertEquals("a+b", params.getString("oauth_token"));
        assertEquals("x y=", params.getString("oauth_verifier"));
        assertEquals("", params.getString("flag"));
    }
}
