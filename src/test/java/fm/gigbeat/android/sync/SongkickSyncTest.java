/*
 * Tests the Songkick imports by two routes. The first route is every service the package declares
 * for the android.content.SyncAdapter action, bound and started over its binder. The second is
 * SongkickService, run as an intent service, with the user and the calendar switch taken from
 * preferences. sync waits on a latch for the adapter's onFinished and then joins the adapter's
 * worker threads, so the row counts taken afterwards with count see every write.
 * StandInServers.start() is called before each test.
 */
package fm.gigbeat.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Application;
import android.content.ComponentName;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Xml;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.R;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.service.SongkickService;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import stubs.server.StandInServers;

@RunWith(GigbeatTestRunner.class)
public class SongkickSyncTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServers() {
        StandInServers.start();
    }

    private int count(Uri uri, String selection) {
        Cursor c = app.getContentResolver().query(uri, null, selection, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** As the sync manager does: binds the adapter's service and starts a sync of the user's account. */
    private SyncResult sync(String service, String user) throws Exception {
        // The cast is unchecked because the class comes from a name read out of the package's
        // service list.
        @SuppressWarnings("unchecked")
        Class<? extends android.app.Service> type = (Class<? extends android.app.Service>) Class.forName(service);
        // Binding with the SyncAdapter action is how the adapter service hands out its
        // ISyncAdapter binder.
        IBinder binder = Robolectric.buildService(type).create().get().onBind(new Intent("android.content.SyncAdapter"));
        // The sync manager calls as the system.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // A one-element array lets the anonymous callback pass its SyncResult out; the latch of
        // count 1 is released by the first onFinished.
        final SyncResult[] result = new SyncResult[1];
        final CountDownLatch done = new CountDownLatch(1);
        ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult r) {
                result[0] = r;
                done.countDown();
            }
        }, "fm.gigbeat.android", new Account(user, app.getString(R.string.account_type)), new Bundle());
        // await returns false if onFinished does not arrive within 30 seconds, which fails the
        // test instead of hanging it.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        // onFinished can arrive while the worker thread is still running; joining every thread
        // named SyncAdapterThread- lets it end before the next sync or query.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("SyncAdapterThread-")) t.join();
        }
        return result[0];
    }

    @Test
    public void theDeclaredSyncAdaptersImportTheSongkickUsersArtistsAndGigs() throws Exception {
        List<ResolveInfo> hosts = app.getPackageManager().queryIntentServices(
                new Intent("android.content.SyncAdapter").setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
        // Exactly three adapter services are expected, and each must declare the app's account
        // type and the fm.gigbeat.android authority.
        assertEquals(3, hosts.size());
        for (ResolveInfo host : hosts) {
            XmlResourceParser xml = host.serviceInfo.loadXmlMetaData(app.getPackageManager(), "android.content.SyncAdapter");
            // Skips the prolog to the root element, whose attributes hold the adapter's settings.
            while (xml.next() != XmlResourceParser.START_TAG) {
            }
            // Values come back in the order of the int array: index 0 is the account type and
            // index 1 is the authority.
            TypedArray a = app.getResources().obtainAttributes(Xml.asAttributeSet(xml),
                    new int[] { android.R.attr.accountType, android.R.attr.contentAuthority });
            assertEquals(app.getString(R.string.account_type), a.getString(0));
            assertEquals("fm.gigbeat.android", a.getString(1));
            a.recycle();

            // Twice: the second sync updates the rows of the first.
            for (int i = 0; i < 2; i++) {
                assertFalse(sync(host.serviceInfo.name, "gigbeat-fan").hasError());
            }
        }
        // Seven tracked artists over two pages; the three gigs the user is going to.
        assertEquals(7, count(GigbeatContract.Artists.CONTENT_URI, "sync_account=1 AND on_tour_until > 0"));
        assertEquals(3, count(GigbeatContract.Favorites.CONTENT_URI, null));
        // Gig 7007 is stored with a null event_time and a name beginning "Primavera Sound".
        assertEquals(1, count(GigbeatContract.Favorites.CONTENT_URI, "songkick_id='7007' AND name LIKE 'Primavera Sound%' AND event_time IS NULL"));

        // An account whose user Songkick does not know counts as an I/O error.
        assertEquals(1, sync(ArtistSyncService.class.getName(), "no-such-user").stats.numIoExceptions);
    }

    @Test
    public void theSongkickServiceImportsWhatTheSettingsAllow() throws Exception {
        // getServiceInfo throws NameNotFoundException if SongkickService is not declared, so the
        // test fails there first.
        app.getPackageManager().getServiceInfo(new ComponentName(app, SongkickService.class), 0);
        // songkick.login names the user to import; with the calendar switch off, no gigs should be
        // fetched.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("songkick.login", "gigbeat-fan")
                .putBoolean("preference_sk_sync_calendar", false).commit();

        Robolectric.buildIntentService(SongkickService.class, new Intent(app, SongkickService.class)).create().handleIntent();

        // Both pages of tracked artists, matched by name; no gigs; all six tracked metro areas.
        assertEquals(7, count(GigbeatContract.Artists.CONTENT_URI, "sync_account=0"));
        assertEquals(0, count(GigbeatContract.Events.CONTENT_URI, null));
        assertEquals(6, count(GigbeatContract.LocationCache.CONTENT_URI, "is_favorite=1"));

        // A user going to more gigs than a page holds gets them all.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("songkick.login", "gig-goer")
                .putBoolean("preference_sk_sync_calendar", true).commit();
        // A fresh service instance is built for the second run, which reads the changed login and
        // calendar switch.
        Robolectric.buildIntentService(SongkickService.class, new Intent(app, SongkickService.class)).create().handleIntent();
        assertEquals(6, count(GigbeatContract.Events.CONTENT_URI, "is_favorite=1"));
    }
}
