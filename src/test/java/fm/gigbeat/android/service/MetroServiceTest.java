/*
 * Checks that one run of MetroService stores a metro area id in the default shared preferences and
 * rewrites the in_metro_area flag on stored events. Before each test, StandInServers.start() is
 * called and two events are inserted, and inMetroArea reads the ids of the flagged events back as
 * one string. Only the first test calls Device.install(); the second runs the service without it
 * and expects the preference to stay unset and the flags to stay as inserted.
 */
package fm.gigbeat.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.provider.GigbeatContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.device.Device;
import stubs.server.StandInServers;

@RunWith(GigbeatTestRunner.class)
public class MetroServiceTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void eventsInTwoCities() {
        StandInServers.start();
        // Each row is songkick_id, metro_id, in_metro_area. 7002 (metro 501) starts unflagged and
        // 7004 (metro 502) starts flagged, so a service that changed nothing would fail the first
        // test's flag assertion.
        for (String[] event : new String[][] { { "7002", "501", "0" }, { "7004", "502", "1" } }) {
            ContentValues values = new ContentValues();
            values.put("songkick_id", event[0]);
            values.put("metro_id", event[1]);
            values.put("in_metro_area", Integer.parseInt(event[2]));
            resolver.insert(GigbeatContract.Events.CONTENT_URI, values);
        }
    }

    private void run() {
        // create, handleIntent and destroy run the intent service's whole lifecycle on the test
        // thread, so its writes are in place when run returns.
        Robolectric.buildIntentService(MetroService.class, new Intent(RuntimeEnvironment.getApplication(), MetroService.class))
                .create().handleIntent().destroy();
    }

    private String inMetroArea() {
        Cursor c = resolver.query(GigbeatContract.Events.CONTENT_URI, new String[] { "songkick_id" }, "in_metro_area=1", null, null);
        // Ids are joined with no separator; with four-digit ids, "7002" means only that row is
        // flagged and an empty string means none is.
        String ids = "";
        while (c.moveToNext()) ids += c.getString(0);
        c.close();
        return ids;
    }

    @Test
    public void theNearestMetroAreaIsStoredAndItsEventsFlagged() {
        Device.install();
        run();
        assertEquals("501", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("preference_metro_area", null));
        // 7002 flagged and 7004 cleared shows the flags were reset from the stored metro id 501,
        // in both directions.
        assertEquals("7002", inMetroArea());
    }

    @Test
    public void withoutALocationNothingChanges() {
        run();
        assertNull(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("preference_metro_area", null));
        assertEquals("7004", inMetroArea());
    }
}
