package fm.gigbeat.android.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.provider.GigbeatContract;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServers;

@RunWith(GigbeatTestRunner.class)
public class RemoteSyncTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void startServers() {
        StandInServers.start();
    }

    @Test
    public void bestMatchesBecomeArtistRows() {
        // As LastFmService stores its recommendations: one search per name, the best matches in one batch.
        RemoteArtistSync remote = new RemoteArtistSync();
        LocalArtistSync local = new LocalArtistSync(resolver);
        for (String name : new String[] { "the national", "Boards of Canada", "Radiohead" }) {
            remote.execute(name);
            if (remote.getBestMatch() != null) local.addBatch(remote.getBestMatch(), 1, true);
        }
        local.executeBatch();

        Cursor c = resolver.query(GigbeatContract.Artists.CONTENT_URI, new String[] { "name", "songkick_id", "on_tour_until" },
                "is_recommendation=1", null, "name");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Radiohead", c.getString(0));
        assertEquals("1001", c.getString(1));
        assertTrue(c.getLong(2) > System.currentTimeMillis());
        c.moveToNext();
        assertEquals("The National", c.getString(0));
        c.close();
    }

    @Test
    public void aWrongKeyLeavesNoMatch() {
        String key = System.getProperty("gigbeat.key.songkick");
        System.setProperty("gigbeat.key.songkick", "not-the-key");
        try {
            RemoteArtistSync remote = new RemoteArtistSync();
            remote.execute("Radiohead");
            assertNull(remote.getBestMatch());
        } finally {
            System.setProperty("gigbeat.key.songkick", key);
        }
    }

    @Test
    public void artistEventsBecomeEventRows() throws Exception {
        RemoteArtistEventSync remote = new RemoteArtistEventSync(RuntimeEnvironment.getApplication());
        LocalArtistEventSync local = new LocalArtistEventSync(resolver);
        local.setUserMetroArea("501");
        remote.execute("1001");
        JSONArray events = remote.getEvents();
        for (int i = 0; i < events.length(); i++) {
            local.addBatch("1001", events.getJSONObject(i));
        }
        local.executeBatch();

        assertTrue(local.shouldNotifyUser());
        Cursor c = resolver.query(GigbeatContract.Events.CONTENT_URI, new String[] { "songkick_id", "venue_name", "city", "metro_id" },
                "artist_id=?", new String[] { "1001" }, "event_date");
        // The first of two pages: five of Radiohead's seven upcoming gigs, today's in London first.
        assertEquals(5, c.getCount());
        c.moveToFirst();
        assertEquals("7002", c.getString(0));
        assertEquals("O2 Academy Brixton", c.getString(1));
        assertEquals("London, UK", c.getString(2));
        assertEquals("501", c.getString(3));
        c.close();
    }
}
