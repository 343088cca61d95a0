/*
 * Tests the content provider through a ContentResolver. It covers insert, query, update and delete
 * on the whole-table and single-row artist URIs, a favourites URI keyed by Songkick id, and
 * unknown URIs. One test rebuilds every older schema from a list of what each upgrade step adds,
 * then checks that reopening the database upgrades it back to the current tables. columns turns a
 * schema into one sorted string so two schemas compare as equal strings.
 */
package fm.gigbeat.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import fm.gigbeat.android.GigbeatTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GigbeatTestRunner.class)
public class GigbeatProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Returns the new row's URI, which the tests use as a single-row URI.
     */
    private Uri insertArtist(String name, String songkickId) {
        ContentValues values = new ContentValues();
        values.put(GigbeatContract.Artists.NAME, name);
        values.put(GigbeatContract.Artists.SONGKICK_ID, songkickId);
        values.put(GigbeatContract.Artists.ON_TOUR_UNTIL, 0L);
        return resolver.insert(GigbeatContract.Artists.CONTENT_URI, values);
    }

    /**
     * No selection arguments are passed as null, not as an empty array.
     */
    private int count(Uri uri, String selection, String... args) {
        Cursor c = resolver.query(uri, null, selection, args.length == 0 ? null : args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void artistsInsertQuerySingleRowUpdateAndDelete() {
        Uri first = insertArtist("Radiohead", "253846");
        insertArtist("Portishead", "324967");
        assertEquals(2, count(GigbeatContract.Artists.CONTENT_URI, null));

        // A single-row URI filters the query to that row, on top of the caller's selection.
        Cursor c = resolver.query(first, new String[] {"name"}, null, null, null);
        c.moveToFirst();
        assertEquals(1, c.getCount());
        assertEquals("Radiohead", c.getString(0));
        c.close();
        // The row's own id plus the caller's name filter matches nothing, because both conditions
        // apply.
        assertEquals(0, count(first, "name=?", "Portishead"));

        ContentValues update = new ContentValues();
        update.put(GigbeatContract.Artists.IN_METRO_AREA, 1);
        // An update on the row URI touches only that row.
        assertEquals(1, resolver.update(first, update, null, null));
        assertEquals(1, count(GigbeatContract.Artists.CONTENT_URI, "in_metro_area=1"));

        assertEquals(1, resolver.delete(GigbeatContract.Artists.CONTENT_URI, "songkick_id=?", new String[] {"324967"}));
        assertEquals(1, count(GigbeatContract.Artists.CONTENT_URI, null));
        // The artist is inserted and deleted at once through its own URI, so the count stays at 1.
        assertEquals(1, resolver.delete(insertArtist("Massive Attack", "1003"), null, null));
        assertEquals(1, count(GigbeatContract.Artists.CONTENT_URI, null));
    }

    private static String columns(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT m.name, p.name FROM sqlite_master m, pragma_table_info(m.name) p"
                + " WHERE m.type='table' ORDER BY 1, 2", null);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) s.append(c.getString(0)).append('.').append(c.getString(1)).append(' ');
        c.close();
        return s.toString();
    }

    @Test
    public void aDatabaseOfEveryOlderVersionUpgradesToTheCurrentTables() {
        Context app = RuntimeEnvironment.getApplication();
        // What each upgrade step adds, by the version it upgrades from: a table, or a table's column.
        String[] steps = { "", "events", "", "favorites", "", "", "image_cache", "location_cache", "",
                "favorites.did_notify", "artists.sync_account", "events.metro_id", "events.in_metro_area",
                "artists.in_metro_area", "events.is_favorite", "artists.is_recommendation", "events.did_notify",
                "artists.should_backup", "fav_cities fav_venues", "events.is_checked_in", "fav_events checkins",
                "artists.recently_added", "fav_events.did_notify", "image_cache.full_uri", "artists.is_gigbeat",
                "artists.photo_one artists.photo_two" };
        // Versions 1 to 25, one per step after index 0. Each round starts from a fresh database.
        for (int version = 1; version < steps.length; version++) {
            app.deleteDatabase("gigbeat.db");
            GigbeatDatabase helper = new GigbeatDatabase(app);
            SQLiteDatabase db = helper.getWritableDatabase();
            // The schema a new database gets, which every upgrade must reproduce.
            String current = columns(db);
            // Back to the tables that version held.
            for (int step = steps.length - 1; step >= version; step--) {
                for (String added : steps[step].split(" ")) {
                    // Splitting an empty step gives one empty string, which is skipped.
                    if (!added.isEmpty()) {
                        // "artists.photo_one" becomes "ALTER TABLE artists DROP COLUMN photo_one",
                        // and a plain name becomes DROP TABLE.
                        db.execSQL(added.contains(".") ? "ALTER TABLE " + added.replace(".", " DROP COLUMN ") : "DROP TABLE " + added);
                    }
                }
            }
            // Marking the file with the older version makes the next open run the upgrade from it.
            db.setVersion(version);
            // The helper must be closed so the next getWritableDatabase reopens the file and sees
            // the lowered version.
            helper.close();
            // The message names the starting version, so a failure shows which upgrade path
            // differs.
            assertEquals("from version " + version, current, columns(helper.getWritableDatabase()));
            helper.close();
        }
    }

    @Test
    public void favoritesSingleRowUriIsTheSongkickId() {
        for (String id : new String[] {"111", "222"}) {
            ContentValues values = new ContentValues();
            values.put(GigbeatContract.Favorites.SONGKICK_ID, id);
            values.put(GigbeatContract.Favorites.NAME, "Event " + id);
            resolver.insert(GigbeatContract.Favorites.CONTENT_URI, values);
        }
        // The rows get ids 1 and 2, so finding "Event 222" shows the URI's last segment is matched
        // against the Songkick id.
        Uri byId = GigbeatContract.Favorites.buildUri("222");
        Cursor c = resolver.query(byId, new String[] {"name"}, null, null, null);
        c.moveToFirst();
        assertEquals(1, c.getCount());
        assertEquals("Event 222", c.getString(0));
        c.close();

        ContentValues update = new ContentValues();
        update.put(GigbeatContract.Favorites.DID_NOTIFY, 1);
        assertEquals(1, resolver.update(byId, update, null, null));
        assertEquals(1, count(GigbeatContract.Favorites.CONTENT_URI, "did_notify=1"));
    }

    @Test
    public void unknownUriThrows() {
        // A path the provider does not know.
        Uri unknown = Uri.parse("content://fm.gigbeat.android/nothing");
        assertThrows(UnsupportedOperationException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(unknown, new ContentValues()));
        // Insert on a single-row artist URI is refused as well.
        assertThrows(UnsupportedOperationException.class,
                () -> resolver.insert(GigbeatContract.Artists.buildUri("1"), new ContentValues()));
    }
}
