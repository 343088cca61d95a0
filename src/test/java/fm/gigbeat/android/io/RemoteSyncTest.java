/*
 * Searches three artist names remotely and writes each best match through a local batch, as the
 * comment in the test describes. It then reads the recommendation rows back, sorted by name. Only
 * two rows result, so the Boards of Canada search adds no recommendation. Names are stored in the
 * form the search returns, so "the national" comes back as "The National".
 */
package fm.gigbeat.android.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.provider.GigbeatContract;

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
        // The remote searches are answered by the servers started here.
        StandInServers.start();
    }

    @Test
    public void bestMatchesBecomeArtistRows() {
        // As LastFmService stores its recommendations: one search per name, the best matches in one batch.
        RemoteArtistSync remote = new RemoteArtistSync();
        LocalArtistSync local = new LocalArtistSync(resolver);
        for (String name : new String[] { "the national", "Boards of Canada", "Radiohead" }) {
            remote.execute(name);
            // A name with no best match is skipped, so it adds nothing to the batch.
            if (remote.getBestMatch() != null) local.addBatch(remote.getBestMatch(), 1, true);
        }
        // The rows are written together, after all the searches are done.
        local.executeBatch();

        Cursor c = resolver.query(GigbeatContract.Artists.CONTENT_URI, new String[] { "name", "songkick_id", "on_tour_until" },
                "is_recommendation=1", null, "name");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Radiohead", c.getString(0));
        assertEquals("1001", c.getString(1));
        // A stored match is expected to be on tour until some time after now.
        assertTrue(c.getLong(2) > System.currentTimeMillis());
        c.moveToNext();
        assertEquals("The National", c.getString(0));
        c.close();
    }
}
