/*
 * Hosts one process-wide MetroSyncAdapter and returns its binder to the sync manager. The adapter
 * is created once under a static lock in onCreate, and later service instances reuse the same
 * adapter.
 */
package fm.gigbeat.android.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MetroSyncService extends Service {
    private static MetroSyncAdapter sSyncAdapter = null;
    private static final Object sSyncAdapterLock = new Object();

    @Override
    public void onCreate() {
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new MetroSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
