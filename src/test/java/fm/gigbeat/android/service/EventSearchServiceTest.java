/*
 * Robolectric tests of EventSearchService's status reporting: each search runs the intent service
 * on the test thread and records every result code its ResultReceiver gets. One test expects a
 * metro area's Songkick calendar back as raw JSON. The other expects a running code, then an error
 * code with an empty bundle, when the API key is refused.
 */
package fm.gigbeat.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import fm.gigbeat.android.GigbeatTestRunner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServers;

@RunWith(GigbeatTestRunner.class)
public class EventSearchServiceTest {

    /**
     * Result codes in the order received; index 0 is the first report.
     */
    private final List<Integer> codes = new ArrayList<Integer>();
    /**
     * Holds only the bundle of the latest report.
     */
    private Bundle result;

    @Before
    public void startServers() {
        StandInServers.start();
    }

    private void search(String extra, String value) {
        // With a null Handler, ResultReceiver calls onReceiveResult directly on the sending
        // thread, so codes are filled before search returns.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                codes.add(resultCode);
                result = resultData;
            }
        };
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventSearchService.class)
                .putExtra(extra, value).putExtra(EventSearchService.EXTRA_STATUS_RECEIVER, receiver);
        Robolectric.buildIntentService(EventSearchService.class, intent).create().handleIntent();
    }

    @Test
    public void aMetroAreasCalendarComesBackAsItIs() throws Exception {
        search(EventSearchService.EXTRA_METRO_ID, "503");
        // Index 1 is the second report, after the running status.
        assertEquals(EventSearchService.STATUS_FINISHED, (int) codes.get(1));
        JSONObject event = new JSONObject(result.getString(EventSearchService.EXTRA_SEARCH_RESULT))
                .getJSONObject("resultsPage").getJSONObject("results").getJSONArray("event").getJSONObject(0);
        assertEquals("Columbiahalle", event.getJSONObject("venue").getString("displayName"));
    }

    @Test
    public void aRefusedSearchReportsAnError() {
        // The key is swapped for a wrong one and restored in finally, so later tests get the real
        // key even if the search throws.
        String key = System.getProperty("gigbeat.key.songkick");
        System.setProperty("gigbeat.key.songkick", "not-the-key");
        try {
            search(EventSearchService.EXTRA_QUERY, "Radiohead");
        } finally {
            System.setProperty("gigbeat.key.songkick", key);
        }
        assertEquals(EventSearchService.STATUS_RUNNING, (int) codes.get(0));
        assertEquals(EventSearchService.STATUS_ERROR, (int) codes.get(1));
        assertTrue(result.isEmpty());
    }
}
