/*
 * Hosts one process-wide ArtistSyncAdapter and hands its binder to the system sync manager. The
 * adapter is created once under a static lock in onCreate, and every later service instance reuses
 * it.
 */
package fm.gigbeat.android.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ArtistSyncService extends Service {
    private static ArtistSyncAdapter sSyncAdapter = null;
    private static final Object sSyncAdapterLock = new Object();

    @Override
    public void onCreate() {
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new ArtistSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
