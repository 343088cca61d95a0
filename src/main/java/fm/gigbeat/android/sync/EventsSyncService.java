/*
 * Keeps one EventsSyncAdapter for the process and hands its binder to each client that binds.
 */
package fm.gigbeat.android.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts one EventsSyncAdapter shared by every binding to this service.
 */
public class EventsSyncService extends Service {
    private static EventsSyncAdapter sSyncAdapter = null;
    private static final Object sSyncAdapterLock = new Object();

    @Override
    public void onCreate() {
        // The static lock and null check build the adapter once, even when several service
        // instances are created.
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new EventsSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
