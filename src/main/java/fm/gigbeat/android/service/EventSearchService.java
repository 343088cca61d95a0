/*
 * Runs an event search against the Songkick API, either by artist name or by metro area id, and
 * reports progress and the raw JSON response through an optional ResultReceiver passed in the
 * intent. The caller gets STATUS_RUNNING first, then STATUS_FINISHED with the JSON under
 * EXTRA_SEARCH_RESULT, or STATUS_ERROR. An artist query takes precedence over a metro id.
 */
package fm.gigbeat.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import fm.gigbeat.android.jni.NativeKeys;
import fm.gigbeat.android.net.HttpResponseException;
import fm.gigbeat.android.net.HttpUtils;

/**
 * Simple background service to handle event searches for an artist or a metro area.
 * When the search has been performed, the results are sent back
 * to the activity that invoked EventSearchService via a ResultReceiver obtained
 * from the requesting Intent.
 */
public class EventSearchService extends IntentService {
    private static final String TAG = "EventSearchService";

    private static final String API_EVENT_SEARCH = "https://api.songkick.com/api/3.0/events.json";

    /**
     * The %s is replaced with the metro id from EXTRA_METRO_ID.
     */
    private static final String API_METRO_EVENT_SEARCH = "https://api.songkick.com/api/3.0/metro_areas/%s/calendar.json";

    public static final String EXTRA_QUERY = "fm.gigbeat.android.extra.QUERY";

    public static final String EXTRA_METRO_ID = "fm.gigbeat.android.extra.METRO_ID";

    /**
     * The caller puts a ResultReceiver under this key; send codes are the STATUS_* values below.
     */
    public static final String EXTRA_STATUS_RECEIVER = "fm.gigbeat.android.extra.STATUS_RECEIVER";

    /**
     * The finished bundle holds the unparsed response string under this key; the error and
     * no-search replies carry an empty bundle instead.
     */
    public static final String EXTRA_SEARCH_RESULT = "fm.gigbeat.android.extra.SEARCH_RESULT";

    public static final int STATUS_RUNNING = 1;

    public static final int STATUS_ERROR = 2;

    public static final int STATUS_FINISHED = 3;

    public EventSearchService() {
        super("EventSearchService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // The receiver is optional, so every send is guarded; without one the search still runs
        // but its result is discarded.
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_STATUS_RECEIVER);
        if(receiver != null) {
            receiver.send(STATUS_RUNNING, Bundle.EMPTY);
        }
        String query = intent.getStringExtra(EXTRA_QUERY);
        String metroId;
        // When both extras are present, only the artist search runs.
        if(query != null) {
            searchEventsForArtist(query, receiver);
        }
        else if((metroId = intent.getStringExtra(EXTRA_METRO_ID)) != null) {
            try {
                Bundle params = new Bundle();
                params.putString("apikey", NativeKeys.getSongkickKey());
                String json = HttpUtils.openUrl(
                        String.format(API_METRO_EVENT_SEARCH, metroId),
                        1,
                        params
                );
                // A null body is reported as an error, the same as an HTTP failure.
                if(json != null) {
                    Bundle b = new Bundle();
                    b.putString(EXTRA_SEARCH_RESULT, json);
                    if(receiver != null) {
                        receiver.send(STATUS_FINISHED, b);
                    }
                }
                else {
                    if(receiver != null) {
                        receiver.send(STATUS_ERROR, Bundle.EMPTY);
                    }
                    Log.e("Gigbeat", "Unknown search error");
                }
            } catch(HttpResponseException e) {
                if(receiver != null) {
                    receiver.send(STATUS_ERROR, Bundle.EMPTY);
                }
                Log.e("Gigbeat", "Network error: " + e.toString());
            }
        }
        else {
            // With neither extra, FINISHED is sent with an empty bundle, so a receiver must handle
            // a missing EXTRA_SEARCH_RESULT.
            if(receiver != null) {
                receiver.send(STATUS_FINISHED, Bundle.EMPTY);
            }
        }
    }

    /**
     * Search for events by a given artist.
     */
    private void searchEventsForArtist(String query, ResultReceiver receiver) {
        try {
            Bundle params = new Bundle();
            // The API key comes from NativeKeys and the artist name is sent as the artist_name
            // parameter to the events endpoint.
            params.putString("apikey", NativeKeys.getSongkickKey());
            params.putString("artist_name", query);

            String json = HttpUtils.openUrl(
                    API_EVENT_SEARCH,
                    1,
                    params
            );
            if(json != null) {
                Bundle b = new Bundle();
                b.putString(EXTRA_SEARCH_RESULT, json);
                if(receiver != null) {
                    receiver.send(STATUS_FINISHED, b);
                }
            }
            else {
                if(receiver != null) {
                    receiver.send(STATUS_ERROR, Bundle.EMPTY);
                }
                Log.e("Gigbeat", "Unknown search error");
            }
        } catch(HttpResponseException e) {
            if(receiver != null) {
                receiver.send(STATUS_ERROR, Bundle.EMPTY);
            }
            Log.e("Gigbeat", "Network error: " + e.toString());
        }
    }
}
