/*
 * Robolectric tests of the housekeeping HomeActivity starts. Each test opens the dashboard,
 * collects the service intents it queued, and runs only the ones named, in the order given.
 * DataService is expected to drop duplicate artists, mark for backup, migrate legacy favourite
 * events, clear old events and cached files, and record preferences. ArtistDataService is expected
 * to refresh on_tour_until from Songkick, and to change nothing when there is no network.
 */
package fm.gigbeat.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.provider.GigbeatContract.Artists;
import fm.gigbeat.android.ui.HomeActivity;
import fm.gigbeat.android.util.EulaHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.device.Device;
import stubs.server.StandInServers;

/** The housekeeping HomeActivity starts: DataService and ArtistDataService. */
@RunWith(GigbeatTestRunner.class)
public class HousekeepingTest {

    /**
     * 86,400,000 ms, used to turn on_tour_until into whole days from now.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        StandInServers.start();
        Device.install();
        // The same name and Songkick id twice: DataService keeps the first row and removes the
        // second.
        insert("Radiohead", 1001, 0);
        insert("Radiohead", 1001, 0);
        insert("Garage Band Nobody Knows", 5555, 0);
        insert("The House of Love", 1010, 0);
        // Caribou is the only artist with a sync_account other than 0.
        insert("Caribou", 1009, 2);
    }

    /**
     * songkickId is an Integer so that null can be stored, for artists without a Songkick id.
     */
    private void insert(String name, Integer songkickId, int syncAccount) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("songkick_id", songkickId);
        values.put("sync_account", syncAccount);
        values.put("on_tour_until", 0);
        app.getContentResolver().insert(Artists.CONTENT_URI, values);
    }

    /** Opens the dashboard and runs the services it starts that the test names, as the phone would. */
    private void startHome(Class<?>... run) {
        // The first run is marked complete before the activity is built.
        EulaHelper.setFirstRunComplete(app);
        Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, Intent> started = new HashMap<String, Intent>();
        // Drains every queued start into a map by class name; a later start of the same service
        // replaces an earlier intent.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.put(i.getComponent().getClassName(), i);
        }
        for (Class<?> service : run) {
            Intent intent = started.get(service.getName());
            // Any class other than DataService is run as ArtistDataService; a named service the
            // activity never started gets a null intent.
            if (service == DataService.class) Robolectric.buildIntentService(DataService.class, intent).create().handleIntent();
            else Robolectric.buildIntentService(ArtistDataService.class, intent).create().handleIntent();
        }
    }

    /** name|on_tour_until (as days from today, or the raw value when not in the future)|should_backup. */
    private List<String> artists() {
        Cursor c = app.getContentResolver().query(Artists.CONTENT_URI, new String[] { "name", "on_tour_until", "should_backup" },
                null, null, "_id");
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) {
            long until = c.getLong(1);
            // Integer division truncates: a date 90 days ahead, read a few ms later, shows as 89d.
            rows.add(c.getString(0) + "|" + (until > System.currentTimeMillis() ? (until - System.currentTimeMillis()) / DAY + "d" : until)
                    + "|" + c.getInt(2));
        }
        c.close();
        return rows;
    }

    @Test
    public void dataServiceMigratesRemovesDuplicatesMarksBackupsAndCleansTheCache() throws Exception {
        ContentValues favorite = new ContentValues();
        favorite.put("songkick_id", "7002");
        favorite.put("name", "Radiohead at O2 Academy Brixton");
        favorite.put("venue_name", "O2 Academy Brixton");
        favorite.put("city", "London, UK");
        favorite.put("event_date", System.currentTimeMillis());
        // A legacy favourite: an Events row with is_favorite 1 and performers as Songkick JSON,
        // which DataService moves into FavoriteEvents.
        favorite.put("performers", "[{\"billingIndex\":1,\"artist\":{\"id\":1001,\"displayName\":\"Radiohead\"}}]");
        favorite.put("is_favorite", 1);
        app.getContentResolver().insert(GigbeatContract.Events.CONTENT_URI, favorite);
        File cached = new File(app.getFilesDir(), "old.cache");
        assertTrue(cached.createNewFile());
        // Artists without a Songkick id, which DataService must keep.
        insert("Portishead", null, 0);
        insert("Björk", null, 0);

        startHome(DataService.class);

        // The second Radiohead goes, the artists without a Songkick id stay; of the artists added by
        // hand (sync_account 0), the one that is not in the music library is marked for backup.
        assertEquals(List.of("Radiohead|0|0", "Garage Band Nobody Knows|0|0", "The House of Love|0|1", "Caribou|0|0", "Portishead|0|0",
                "Björk|0|0"), artists());
        Cursor c = app.getContentResolver().query(GigbeatContract.FavoriteEvents.CONTENT_URI,
                new String[] { "event_id", "display_name", "performers", "venue" }, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("7002", c.getString(0));
        assertEquals("Radiohead at O2 Academy Brixton", c.getString(1));
        assertTrue(c.getString(2).contains("\"display_name\":\"Radiohead\""));
        assertTrue(c.getString(3).contains("\"city\":\"London, UK\""));
        c.close();
        c = app.getContentResolver().query(GigbeatContract.Events.CONTENT_URI, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
        assertFalse(cached.exists());
        // Both preferences are expected after the run, showing the migration and the cache clean
        // were recorded.
        assertTrue(prefs.getBoolean("LEGACY_FAVORITES_CHECK", false));
        assertTrue(prefs.getLong("LAST_CACHE_CLEAN", -1) > 0);
    }

    @Test
    public void artistDataServiceRefreshesTheToursSongkickKnows() {
        // DataService runs first, so the duplicate Radiohead is gone before the tours are
        // refreshed.
        startHome(DataService.class, ArtistDataService.class);

        // Radiohead's last gig is in 90 days, Caribou's in 24; The House of Love has none (Songkick's
        // null date is stored as -1), and the garage band, not on Songkick, is left as it was.
        assertEquals(List.of("Radiohead|89d|0", "Garage Band Nobody Knows|0|0", "The House of Love|-1|1", "Caribou|23d|0"), artists());
    }

    @Test
    public void artistDataServiceOfflineChangesNothing() {
        // With no active network, ArtistDataService should leave every row as inserted.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        startHome(ArtistDataService.class);

        // Both Radiohead rows remain because DataService is not run here.
        assertEquals(List.of("Radiohead|0|0", "Radiohead|0|0", "Garage Band Nobody Knows|0|0", "The House of Love|0|0", "Caribou|0|0"),
                artists());
    }
}
