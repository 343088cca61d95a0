/*
 * Robolectric tests of ArtistTourService's three ways in: the scan over all stored artists, the
 * lookup for one artist by its Songkick id, and the lookup for the artist on the music player.
 * Each test seeds artists and starred cities through the content provider, starts the service and
 * joins the worker thread it spawns. It then inspects notification 1, the intent behind it, the
 * artist flags and the preferences. The first test runs the scan a second time to check that dates
 * are only reported once.
 */
package fm.gigbeat.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.widget.ListView;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.R;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.songkick.Event;
import fm.gigbeat.android.ui.EventDetailActivity;
import fm.gigbeat.android.ui.EventNotifActivity;
import fm.gigbeat.android.ui.RecentArtistActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.device.Device;
import stubs.server.StandInServers;

@RunWith(GigbeatTestRunner.class)
public class ArtistTourServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() {
        StandInServers.start();
        Device.install();
    }

    /**
     * Stores an artist row whose in_metro_area flag the scan is expected to rewrite; flags() reads
     * it back.
     */
    private void storeArtist(String id, String name, int inArea) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("songkick_id", id);
        v.put("in_metro_area", inArea);
        app.getContentResolver().insert(GigbeatContract.Artists.CONTENT_URI, v);
    }

    /**
     * Stores a starred city by metro id; the scan searches these metro areas.
     */
    private void starCity(String metroId, String name) {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        v.put("metro_id", metroId);
        app.getContentResolver().insert(GigbeatContract.FavoriteCities.CONTENT_URI, v);
    }

    /** Starts the service as the host does, then waits for the worker thread it starts. */
    private void runTour(Intent intent) throws InterruptedException {
        // startCommand(0, 1) passes no flags and start id 1, as the system would for a first
        // start.
        waitForWorkers(() -> Robolectric.buildService(ArtistTourService.class, intent).create().startCommand(0, 1));
    }

    /**
     * Takes a snapshot of the live threads, runs start, then joins every new thread carrying
     * Java's default "Thread-" name for up to 20 s each. A worker that has already ended is simply
     * absent from the second list. Threads with other names are not waited for.
     */
    private void waitForWorkers(Runnable start) throws InterruptedException {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        start.run();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(20000);
        }
    }

    /**
     * Returns "in_metro_area,recently_added", for example "1,1". If no row has that Songkick id,
     * moveToFirst fails and getInt throws.
     */
    private String flags(String id) {
        Cursor c = app.getContentResolver().query(GigbeatContract.Artists.CONTENT_URI,
                new String[] { "in_metro_area", "recently_added" }, "songkick_id=?", new String[] { id }, null);
        c.moveToFirst();
        String flags = c.getInt(0) + "," + c.getInt(1);
        c.close();
        return flags;
    }

    private static List<String> ids(Parcelable[] events) {
        List<String> ids = new ArrayList<>();
        // Each element must be an Event; any other Parcelable throws ClassCastException.
        for (Parcelable e : events) ids.add(((Event) e).getId());
        return ids;
    }

    @Test
    public void theAlarmScanFindsNewDatesInTheStarredCitiesOnce() throws InterruptedException {
        starCity("501", "London");
        starCity("507", "Barcelona");
        storeArtist("1001", "Radiohead", 0);
        storeArtist("1003", "Massive Attack", 0);
        storeArtist("1004", "Björk", 1);
        storeArtist("1010", "The House of Love", 1);

        runTour(new Intent(app, ArtistTourService.class));

        // The tests read the service's notification under id 1.
        Notification n = shadowOf(manager).getNotification(1);
        assertEquals("New tour dates near you", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(RecentArtistActivity.class.getName(), open.getComponent().getClassName());
        // Radiohead's Barcelona festival is on the second page of their calendar.
        List<String> found = ids(open.getParcelableArrayExtra("events"));
        // containsAll allows extra events and any order; the message shows what was actually
        // found.
        assertTrue(found.toString(), found.containsAll(List.of("7002", "7003", "7007", "7012")));
        assertEquals("1,1", flags("1001"));
        assertEquals("1,1", flags("1003"));
        // Björk started in the area but has no dates in the starred cities, so both flags are
        // cleared.
        assertEquals("0,0", flags("1004"));
        // No upcoming dates at all: no longer in the area either.
        assertEquals("0,0", flags("1010"));
        // The preference keyed by the artist's Songkick id holds an event id; the second run below
        // finds nothing new to report.
        assertEquals("7007", PreferenceManager.getDefaultSharedPreferences(app).getString("1001", null));

        // Clearing first means the null at the end reflects only the second run.
        manager.cancelAll();
        runTour(new Intent(app, ArtistTourService.class));
        assertNull(shadowOf(manager).getNotification(1));
    }

    @Test
    public void starringAnArtistListsTheirDatesNearby() throws InterruptedException {
        starCity("501", "London");
        storeArtist("1001", "Radiohead", 0);

        // The "id" extra narrows the lookup to one stored artist.
        runTour(new Intent(app, ArtistTourService.class).putExtra("id", "1001"));

        Notification n = shadowOf(manager).getNotification(1);
        assertEquals("Radiohead has upcoming shows near you", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(EventNotifActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Radiohead", open.getStringExtra("artist"));
        assertEquals(List.of("7002", "7003"), ids(open.getParcelableArrayExtra("events")));

        // The notification opens the list of those dates under the artist, and is cleared.
        EventNotifActivity list = Robolectric.buildActivity(EventNotifActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        // Two events give three rows, so one extra row, row 0, carries the artist's name.
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals("Radiohead", ((android.widget.TextView) rows.getAdapter().getView(0, null, rows)
                .findViewById(R.id.label)).getText().toString());
        // Opening the list cancels notification 1.
        assertNull(shadowOf(manager).getNotification(1));
    }

    @Test
    public void theArtistOnThePlayerIsLookedUpNearTheLastLocation() throws InterruptedException {
        Intent track = new Intent("com.android.music.metachanged").putExtra("artist", "Portishead");
        app.sendBroadcast(track);
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes the intent it returns, so the null below means the second
        // broadcast started nothing.
        Intent lookup = shadowOf(app).getNextStartedService();
        assertEquals(ArtistTourService.class.getName(), lookup.getComponent().getClassName());
        assertTrue(lookup.getBooleanExtra("isListeningToMusic", false));

        // The same artist again (the next track) starts no second lookup.
        app.sendBroadcast(new Intent("com.android.music.playstatechanged").putExtra("artist", "PORTISHEAD"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // No starred city and no stored artist: the phone's location (London) and the track count.
        runTour(lookup);

        Notification n = shadowOf(manager).getNotification(1);
        assertEquals("Portishead is playing near you", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(" at Roundhouse"));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(EventDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("7010", ((Event) open.getParcelableExtra("event")).getId());
    }

    @Test
    public void everyNewDateNearbyIsReportedWhateverTheOrderOfItsId() throws InterruptedException {
        starCity("501", "London");
        starCity("504", "New York");
        storeArtist("1007", "Arcade Fire", 0);

        runTour(new Intent(app, ArtistTourService.class));

        Intent open = shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent();
        // The exact order is checked: 7019 sits between higher ids, so a date counts as new even
        // when its id is below one already seen in the same run. The stored value is 7023.
        assertEquals(List.of("7022", "7019", "7023"), ids(open.getParcelableArrayExtra("events")));
        assertEquals("7023", PreferenceManager.getDefaultSharedPreferences(app).getString("1007", null));
    }

    @Test
    public void withNoCityAndNoKnownLocationTheScanWaitsForAFix() throws InterruptedException {
        storeArtist("1001", "Radiohead", 0);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // London is captured before every provider's last fix is cleared, so it can be replayed as
        // a new fix.
        Location london = locations.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        for (String provider : locations.getAllProviders()) shadowOf(locations).setLastKnownLocation(provider, null);

        runTour(new Intent(app, ArtistTourService.class));
        // The fix is delivered inside waitForWorkers, so any thread the service starts when the
        // fix arrives is joined too.
        waitForWorkers(() -> {
            shadowOf(locations).simulateLocation(london);
            shadowOf(Looper.getMainLooper()).idle();
        });

        Notification n = shadowOf(manager).getNotification(1);
        assertEquals("Radiohead has upcoming shows near you", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void aWifiOnlyScanWaitsForWifi() throws InterruptedException {
        // commit() writes at once, so the service sees the wifi-only setting when it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preference_sync_wifi", true).commit();
        starCity("501", "London");
        storeArtist("1001", "Radiohead", 0);

        runTour(new Intent(app, ArtistTourService.class));

        // Nothing is posted and the flags stay "0,0": in this setup the scan does no work.
        assertEquals(0, shadowOf(manager).size());
        assertEquals("0,0", flags("1001"));
    }
}
