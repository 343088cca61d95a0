/*
 * Tests of ArtistSelectionActivity for four sources: the local library, the Songkick tracked list,
 * the Last.fm top artists and the SERVICE_RDIO collection. open builds the screen for one source;
 * the local tests also pass a JSON artist list. rows pages through the whole list and reads the
 * names. addAll confirms the add-all dialog and runs the AllArtistSyncService it starts
 * synchronously on the test thread. stored then reads back "name|sync_account" pairs, so each test
 * can compare what was listed with what was written and under which account number. Logins go into
 * default SharedPreferences before the screen opens.
 */
package fm.gigbeat.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.R;
import fm.gigbeat.android.provider.GigbeatContract.Artists;
import fm.gigbeat.android.service.AllArtistSyncService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.device.Device;
import stubs.server.StandInServers;

/**
 * Choosing the artists of a source and adding them all: ArtistSelectionActivity lists them, "add
 * all" starts AllArtistSyncService, which writes them to GigbeatProvider.
 */
@RunWith(GigbeatTestRunner.class)
public class ArtistSelectionActivityTest {

    /**
     * Robolectric's application, used for the resolver, strings, notifications and started-service
     * shadows.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests write source logins and tokens here before opening the screen for that source.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        StandInServers.start();
        // Device.install() also runs before each test, after the servers start.
        Device.install();
    }

    private ArtistSelectionActivity open(int service, String artists) {
        // cloudService picks the source. The artists extra, a JSON array of name and id objects,
        // is added only when given, so the tests for other sources leave it out.
        Intent intent = new Intent(app, ArtistSelectionActivity.class).putExtra("cloudService", service);
        if (artists != null) intent.putExtra("artists", artists);
        return Robolectric.buildActivity(ArtistSelectionActivity.class, intent).setup().get();
    }

    /** The names the rows show, after the list has loaded every page as it scrolls. */
    private static List<String> rows(ArtistSelectionActivity activity) throws InterruptedException {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // While the last row is the loading row (view type ITEM_VIEW_TYPE_IGNORE), asking for its
        // view requests the next page. The looper is idled and the thread sleeps 20 ms between
        // tries. The cap of 500 tries bounds the wait to about 10 seconds of sleep if loading
        // never ends.
        for (int i = 0; i < 500 && adapter.getItemViewType(adapter.getCount() - 1) == AdapterView.ITEM_VIEW_TYPE_IGNORE; i++) {
            adapter.getView(adapter.getCount() - 1, null, list);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        List<String> names = new ArrayList<String>();
        // Row 0 is the "add all" header.
        for (int i = 1; i < adapter.getCount(); i++) {
            names.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.artist_name_view)).getText().toString());
        }
        return names;
    }

    /** Taps "add all", says yes, and runs the sync it starts, as the phone would. */
    private Intent addAll(ArtistSelectionActivity activity) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Position 0 is the "add all" header, clicked with its own view as the clicked item.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation dialog must show the add-all question before the positive button is
        // pressed.
        assertEquals(app.getString(R.string.selection_artists_add_ask), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming finishes the selection screen.
        assertTrue(activity.isFinishing());

        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(AllArtistSyncService.class.getName(), sync.getComponent().getClassName());
        // buildIntentService plus handleIntent runs the service's work on the test thread, so
        // every provider write and notification change has happened when it returns.
        Robolectric.buildIntentService(AllArtistSyncService.class, sync).create().handleIntent();
        // The started intent is returned so a test can check its extras, such as the service
        // number.
        return sync;
    }

    /** name|sync_account of the stored artists, by name. */
    private List<String> stored() {
        // Sorting by name keeps the expected lists stable whatever order the sync wrote in.
        Cursor c = app.getContentResolver().query(Artists.CONTENT_URI, new String[] { "name", "sync_account" }, null, null, "name");
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) rows.add(c.getString(0) + "|" + c.getInt(1));
        c.close();
        return rows;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void libraryMatchesAreAddedWithTheirImagesUnderTheSyncNotification() throws Exception {
        // The local source gets its artists from the extra, here two names with library ids 1 and
        // 4.
        ArtistSelectionActivity activity = open(ArtistSelectionFragment.SERVICE_LOCAL, "[{\"name\":\"Radiohead\",\"id\":1},{\"name\":\"Björk\",\"id\":4}]");
        assertEquals("Songkick", activity.getActionBar().getTitle().toString());
        assertEquals(List.of("Radiohead", "Björk"), rows(activity));

        // While it writes, the ongoing notification opens my artists.
        final Notification[] during = new Notification[1];
        // With a null handler, onChange runs on the thread that notifies the change, here the sync
        // running inside addAll. Only the notification present at the first artist write is kept.
        app.getContentResolver().registerContentObserver(Artists.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                if (during[0] == null) during[0] = shadowOf(notifications()).getNotification(1);
            }
        });
        assertEquals(ArtistSelectionFragment.SERVICE_LOCAL, addAll(activity).getIntExtra("service", 0));

        assertNotNull(during[0]);
        // The sync notification is ongoing while rows are written, and its content intent targets
        // ArtistsActivity.
        assertTrue((during[0].flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(ArtistsActivity.class.getName(),
                shadowOf(during[0].contentIntent).getSavedIntent().getComponent().getClassName());
        // Notification 1 is gone once the sync has finished.
        assertNull(shadowOf(notifications()).getNotification(1));

        // The whole library is matched again: every artist Songkick knows, not "<unknown>" or the garage band.
        assertEquals(List.of("Beach House|1", "Björk|1", "Massive Attack|1", "Portishead|1", "Radiohead|1", "The National|1"), stored());
        Cursor c = app.getContentResolver().query(Artists.CONTENT_URI,
                new String[] { "songkick_id", "thumbnail", "photo_one", "photo_two", "on_tour_until" }, "name=?", new String[] { "Radiohead" }, null);
        c.moveToFirst();
        // The local library id 1 is replaced by the Songkick id 1001, and the image columns and a
        // future tour date are filled in.
        assertEquals(1001, c.getInt(0));
        assertEquals("http://img.example/lastfm/radiohead-2-largesquare.png", c.getString(1));
        assertEquals("http://img.example/lastfm/radiohead-1-extralarge.png", c.getString(2));
        assertEquals("http://img.example/lastfm/radiohead-2-extralarge.png", c.getString(3));
        assertTrue(c.getLong(4) > System.currentTimeMillis());
        c.close();
    }

    @Test
    public void songkickTrackedArtistsPageInAndAStoredOneIsUpdatedNotRepeated() throws Exception {
        // A Songkick login lets that source fetch the tracked list.
        prefs.edit().putString("songkick.login", "gigbeat-fan").commit();
        // Radiohead is stored beforehand with no sync_account, so the add must update this row and
        // not insert a second one.
        ContentValues stored = new ContentValues();
        stored.put("name", "Radiohead");
        stored.put("songkick_id", 1001);
        app.getContentResolver().insert(Artists.CONTENT_URI, stored);

        ArtistSelectionActivity activity = open(ArtistSelectionFragment.SERVICE_SONGKICK, null);
        // Two pages of five.
        assertEquals(List.of("Radiohead", "Portishead", "Massive Attack", "Björk", "The National", "Beach House", "LCD Soundsystem"),
                rows(activity));
        addAll(activity);

        // Seven distinct rows with account 4, Radiohead among them once, show the pre-stored row
        // was updated in place.
        assertEquals(List.of("Beach House|4", "Björk|4", "LCD Soundsystem|4", "Massive Attack|4", "Portishead|4", "Radiohead|4",
                "The National|4"), stored());
    }

    @Test
    public void lastfmTopArtistsSkipWhatSongkickDoesNotKnowAndTurnARecommendationIntoAFavorite() throws Exception {
        // A Last.fm login lets that source fetch the top artists.
        prefs.edit().putString("lastfm.login", "gigbeat-fan").commit();
        // Arcade Fire is stored as a recommendation so the add can be shown turning it into a
        // favorite.
        ContentValues recommended = new ContentValues();
        recommended.put("name", "Arcade Fire");
        recommended.put("songkick_id", 1007);
        recommended.put("is_recommendation", 1);
        app.getContentResolver().insert(Artists.CONTENT_URI, recommended);
        ArtistSelectionActivity activity = open(ArtistSelectionFragment.SERVICE_LASTFM, null);
        assertEquals("Last.fm", activity.getActionBar().getTitle().toString());
        assertEquals(List.of("Radiohead", "Beach House", "Björk", "Boards of Canada", "The National", "Arcade Fire", "Caribou"),
                rows(activity));
        addAll(activity);

        // Boards of Canada is not on Songkick: the search's answer has no artists, and the rest follow.
        assertEquals(List.of("Arcade Fire|2", "Beach House|2", "Björk|2", "Caribou|2", "Radiohead|2", "The National|2"), stored());
        // No row keeps is_recommendation 1 after the add, so Arcade Fire's flag was cleared on its
        // existing row.
        Cursor c = app.getContentResolver().query(Artists.CONTENT_URI, null, "is_recommendation=1", null, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void rdioCollectionSkipsWhatSongkickDoesNotKnow() throws Exception {
        // The SERVICE_RDIO source reads a token and a secret from preferences.
        prefs.edit().putString("rdio.token", "rdio-access-gigbeat-fan").putString("rdio.secret", "rdio-secret-gigbeat-fan").commit();
        ArtistSelectionActivity activity = open(ArtistSelectionFragment.SERVICE_RDIO, null);
        assertEquals(List.of("Radiohead", "Portishead", "Arcade Fire", "Boards of Canada"), rows(activity));
        addAll(activity);

        // Three of the four listed artists are stored, with account 3; Boards of Canada is the one
        // left out.
        assertEquals(List.of("Arcade Fire|3", "Portishead|3", "Radiohead|3"), stored());
    }

    @Test
    public void aRefusedRdioTokenListsAndAddsNothing() throws Exception {
        // A wrong secret makes the collection request fail, so the list is empty and the sync has
        // nothing to add.
        prefs.edit().putString("rdio.token", "rdio-access-gigbeat-fan").putString("rdio.secret", "wrong").commit();
        ArtistSelectionActivity activity = open(ArtistSelectionFragment.SERVICE_RDIO, null);
        assertEquals(List.of(), rows(activity));
        addAll(activity);

        assertEquals(List.of(), stored());
        // The failed sync leaves no notification 1 behind.
        assertNull(shadowOf(notifications()).getNotification(1));
    }

    @Test
    public void offlineTheListSaysSoAndTheSyncDoesNothing() throws Exception {
        // A null active network puts the device offline before the screen opens.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ArtistSelectionActivity activity = open(ArtistSelectionFragment.SERVICE_LOCAL, "[{\"name\":\"Radiohead\",\"id\":1}]");
        assertEquals(app.getString(R.string.empty_no_network),
                ((TextView) activity.findViewById(R.id.empty_list_text_view)).getText().toString());
        // addAll still works offline because the header row is there; the sync it runs writes
        // nothing.
        addAll(activity);

        assertEquals(List.of(), stored());
        // Offline, the sync posts no notification at all, not even the ongoing one.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }
}
