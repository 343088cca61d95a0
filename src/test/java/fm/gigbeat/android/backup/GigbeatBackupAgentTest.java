/*
 * Runs one full backup and restore through the app's backup agent. It fills the provider tables
 * and the default preferences, backs them up into Robolectric's BackupDataOutput, then clears them
 * the way a new phone would have them. The captured entities are then fed to onRestore twice. The
 * assertions fix the entity count, the size of the state file, which artists are kept, and that
 * the second restore adds no duplicate rows. insert, column and count are small ContentResolver
 * helpers shared by these steps.
 */
package fm.gigbeat.android.backup;

import static fm.gigbeat.android.StarredGigs.star;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.provider.GigbeatContract;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;

@RunWith(GigbeatTestRunner.class)
public class GigbeatBackupAgentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Takes name/value pairs in turn and stores every value as String.valueOf, so ("event_type",
     * 1) puts the text "1". An odd number of arguments throws ArrayIndexOutOfBoundsException on
     * the last name.
     */
    private void insert(Uri uri, Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        app.getContentResolver().insert(uri, v);
    }

    /**
     * Returns the requested column from the first matching row, or null when no row matches.
     */
    private String column(Uri uri, String column, String selection) {
        Cursor c = app.getContentResolver().query(uri, new String[] { column }, selection, null, null);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    private int count(Uri uri) {
        Cursor c = app.getContentResolver().query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Rebuilds a restore input from the entities the backup wrote, in the order they were written.
     */
    private static BackupDataInput input(List<BackupDataEntity> entities) {
        BackupDataInputBuilder builder = BackupDataInputBuilder.newBuilder();
        for (BackupDataEntity e : entities) builder.addEntity(e);
        return builder.build();
    }

    @Test
    public void aNewPhoneGetsBackTheGigsArtistsPlacesAndSettingsOnce() throws Exception {
        // The manifest must name this agent, or the system would never call it.
        assertEquals(GigbeatBackupAgent.class.getName(), app.getApplicationInfo().backupAgentName);
        star(app, "7003", "Radiohead", "Roundhouse", 2);
        insert(GigbeatContract.EventCheckins.CONTENT_URI, "display_name", "Radiohead at O2 Academy Brixton", "event_id", "7001",
                "event_type", 1, "event_uri", "http://www.songkick.com/concerts/7001", "event_date", 1000,
                "performers", "[]", "venue", "{\"display_name\":\"O2 Academy Brixton\"}", "checkin_data", "{\"id\":\"c1\"}");
        insert(GigbeatContract.Artists.CONTENT_URI, "name", "Caribou", "songkick_id", 1009, "should_backup", 1);
        // This artist is marked as not to be backed up. Along with the artist without a Songkick
        // id, this leaves two artists in the backup.
        insert(GigbeatContract.Artists.CONTENT_URI, "name", "Radiohead", "songkick_id", 1001, "should_backup", 0);
        insert(GigbeatContract.Artists.CONTENT_URI, "name", "Four Tet", "should_backup", 1);
        insert(GigbeatContract.FavoriteCities.CONTENT_URI, "display_name", "London", "latitude", "51.5", "longitude", "-0.1",
                "metro_id", 501, "country", "UK");
        insert(GigbeatContract.FavoriteVenues.CONTENT_URI, "display_name", "Roundhouse", "latitude", "51.54", "longitude",
                "-0.15", "city", "London, UK", "venue_id", 602, "metro_id", 501);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("songkick.login", "gigbeat-fan").putBoolean("preference_sync_wifi", true).commit();

        GigbeatBackupAgent agent = Robolectric.buildBackupAgent(GigbeatBackupAgent.class).create().get();
        File state = new File(app.getFilesDir(), "backup.state");
        BackupDataOutput out = BackupDataOutputFactory.newInstance();
        try (ParcelFileDescriptor newState = ParcelFileDescriptor.open(state,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE)) {
            // A null old state means no earlier backup to compare against, so every data set is
            // written.
            agent.onBackup(null, out, newState);
        }
        List<BackupDataEntity> entities = shadowOf(out).getEntities();
        assertEquals(6, entities.size());
        // Six entities with eight bytes of state each gives 48 bytes.
        assertEquals(6 * 8, state.length());
        // Entity 1 holds the artists as a JSON array. This relies on the agent writing its
        // entities in a fixed order.
        JSONArray artists = new JSONArray(new String(entities.get(1).data()));
        assertEquals(2, artists.length());
        assertEquals("Caribou", artists.getJSONObject(0).getString("name"));

        // The new phone: nothing but the city starred again.
        for (Uri uri : new Uri[] { GigbeatContract.FavoriteEvents.CONTENT_URI, GigbeatContract.EventCheckins.CONTENT_URI,
                GigbeatContract.Artists.CONTENT_URI, GigbeatContract.FavoriteVenues.CONTENT_URI }) {
            // Favourite cities are left in place, so the restore must merge the city rather than
            // add a second copy (see the count of 1 below).
            app.getContentResolver().delete(uri, null, null);
        }
        // Clearing every preference lets the restore be checked key by key, including keys that
        // should stay absent.
        prefs.edit().clear().commit();

        // Restoring twice checks that a restore over already-restored data keeps one copy of each
        // row.
        for (int i = 0; i < 2; i++) {
            agent.onRestore(input(entities), 1, null);
        }

        assertEquals(1, count(GigbeatContract.FavoriteEvents.CONTENT_URI));
        // The starred gig comes back with its concert URI, found by its event id and type.
        assertEquals("http://www.songkick.com/concerts/7003",
                column(GigbeatContract.FavoriteEvents.CONTENT_URI, "event_uri", "event_id='7003' AND event_type=1"));
        assertEquals("{\"id\":\"c1\"}", column(GigbeatContract.EventCheckins.CONTENT_URI, "checkin_data", "event_type=1"));
        assertEquals(2, count(GigbeatContract.Artists.CONTENT_URI));
        assertEquals(1, count(GigbeatContract.FavoriteCities.CONTENT_URI));
        assertEquals(1, count(GigbeatContract.FavoriteVenues.CONTENT_URI));
        // The venue row is matched on its id and position, stored as text by insert.
        assertEquals("London, UK", column(GigbeatContract.FavoriteVenues.CONTENT_URI, "city", "venue_id='602' AND latitude='51.54'"));
        assertEquals("gigbeat-fan", prefs.getString("songkick.login", null));
        assertTrue(prefs.getBoolean("preference_sync_wifi", false));
        // Only preferences that were set before the backup come back.
        assertFalse(prefs.contains("lastfm.login"));
    }
}
