package fm.gigbeat.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import fm.gigbeat.android.io.LocalArtistEventSync;
import fm.gigbeat.android.io.RemoteArtistEventSync;
import fm.gigbeat.android.util.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Intent service that handles syncing of events for an artist.
 */
public class ArtistEventService extends IntentService {
    private static final String TAG = "ArtistEventService";

    public static final String EXTRA_ARTIST_ID = "fm.gigbeat.android.extra.ARTIST_ID";
    public static final String EXTRA_STATUS_RECEIVER = "fm.gigbeat.android.extra.STATUS_RECEIVER";

    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_ERROR = 2;
    public static final int STATUS_FINISHED = 3;

    private RemoteArtistEventSync mRemoteSync;
    private LocalArtistEventSync mLocalSync;

    /**
     * Default constructor required by the system.
     */
    public ArtistEventService() {
        super("ArtistEventService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mRemoteSync = new RemoteArtistEventSync(this);
        mLocalSync = new LocalArtistEventSync(getContentResolver());
    }

    /**
     * Handle an incoming intent from the system.
     *
     * @param intent Intent to be handled
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_STATUS_RECEIVER);

        if (receiver != null) {
            // RUNNING is sent first, even when there is no network.
            receiver.send(STATUS_RUNNING, Bundle.EMPTY);
        }

        final boolean isConnected = NetworkUtils.isConnectedToNetwork(this);

        // Report an error if the user is not connected to a network
        if(!isConnected && receiver != null) {
            receiver.send(STATUS_ERROR, Bundle.EMPTY);
        }
        if (!isConnected) {
            return;
        }

        // The artist's calendar is stored as event rows; no calendar adds none. The queue is
        // cleared first, so an earlier intent's inserts do not run again.
        final String artistId = intent.getStringExtra(EXTRA_ARTIST_ID);
        mRemoteSync.execute(artistId);
        final JSONArray events = mRemoteSync.getEvents();
        mLocalSync.clear();
        try {
            for (int i = 0; events != null && i < events.length(); i++) {
                mLocalSync.addBatch(artistId, events.getJSONObject(i));
            }
        } catch (JSONException e) {
            if (receiver != null) {
                receiver.send(STATUS_ERROR, Bundle.EMPTY);
            }
            return;
        }
        mLocalSync.executeBatch();

        if (receiver != null) {
            receiver.send(STATUS_FINISHED, Bundle.EMPTY);
        }
    }
}
