/*
 * Fetches the user's tracked metro areas from the remote API and logs the raw JSON response.
 * Nothing is parsed or written to a content provider, and no syncResult counter changes on success
 * or failure.
 */
package fm.gigbeat.android.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import fm.gigbeat.android.jni.NativeKeys;
import fm.gigbeat.android.net.HttpResponseException;
import fm.gigbeat.android.net.HttpUtils;
import fm.gigbeat.android.util.NetworkUtils;

import java.util.ArrayList;

public class MetroSyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String METRO_API = "https://api.songkick.com/api/3.0/" +
            "users/%s/metro_areas/tracked.json";

    private Context mContext;
    private ArrayList<String> mMetros = new ArrayList<>();

    public MetroSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContext = context;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        // Without a network connection the sync ends at once.
        if (NetworkUtils.isConnectedToNetwork(mContext)) {
            String url = String.format(METRO_API, account.name);

            Bundle args = new Bundle();
            args.putString("apikey", NativeKeys.getSongkickKey());

            try {
                // Only the first page is requested, with no page parameter.
                String response = HttpUtils.openUrl(url, 1, args);

                // A null response is ignored, and anything else is written to the debug log
                // unparsed.
                if (response != null) {
                    Log.d("Gigbeat", "Metro areas: " + response);
                }
            }
            catch (HttpResponseException re) {
                // HTTP failures are logged only. No parsing happens here, so no JSONException can
                // arise.
                Log.e("Gigbeat", "Error pulling metro areas: " + re.toString());
            }
        }
    }
}
