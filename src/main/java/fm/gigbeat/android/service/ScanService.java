/*
 * Scans the device's music artists and checks each against the artist search endpoint, reporting
 * progress and matches to an optional ResultReceiver passed in the intent. onHandleIntent sends
 * STATUS_RUNNING first, then one STATUS_RUNNING update with a percentage for each named artist,
 * and finally STATUS_FINISHED with the matched artists as a JSON string plus their count. Request
 * or parse failures for one artist are logged and the scan continues.
 */
package fm.gigbeat.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.util.Log;

import fm.gigbeat.android.io.LocalArtistSync;
import fm.gigbeat.android.io.RemoteArtistSync;
import fm.gigbeat.android.jni.NativeKeys;
import fm.gigbeat.android.net.HttpResponseException;
import fm.gigbeat.android.net.HttpUtils;
import fm.gigbeat.android.util.AnalyticsUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A background service which queries the MediaStore for all user artists,
 * and checks if they are in the Songkick database.
 * 
 */
public class ScanService extends IntentService {

	private static final String TAG = "ScanService";
	private LocalArtistSync mLocalSync;
	private RemoteArtistSync mRemoteSync;
	private boolean mShouldQuit = false;
	/**
	 * Result codes passed to ResultReceiver.send; the receiver uses them to tell progress updates
	 * from the final result.
	 */
	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_ERROR = 2;
	public static final int STATUS_FINISHED = 3;
	/**
	 * Intent extra key holding the ResultReceiver; when it is absent the scan runs but reports
	 * nothing.
	 */
	public static final String EXTRA_STATUS_RECEIVER = "fm.gigbeat.android.extra.STATUS_RECEIVER";
	public static final String EXTRA_STATUS_UPDATE = "fm.gigbeat.android.extra.STATUS_UPDATE";
	public static final String EXTRA_STATUS_NUM_FOUND = "fm.gigbeat.android.extra.STATUS_NUM_FOUND";

	public ScanService() {
		super("ScanService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mRemoteSync = new RemoteArtistSync();
		mLocalSync = new LocalArtistSync(getContentResolver());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mShouldQuit = true;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ResultReceiver receiver =
				intent.getParcelableExtra(ScanService.EXTRA_STATUS_RECEIVER);

		if (receiver != null)
			receiver.send(STATUS_RUNNING, Bundle.EMPTY);

		JSONArray matchedArtists = new JSONArray();
		Cursor cursor = getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
				null, null, null, null);

		// A null cursor still ends with STATUS_FINISHED carrying an empty array, a count of 0 and
		// 100 percent, so a waiting receiver still gets a final result.
		if (cursor == null) { // no music in library

			Bundle resultData = new Bundle();
			resultData.putString("artists", matchedArtists.toString());
			resultData.putInt(EXTRA_STATUS_NUM_FOUND, matchedArtists.length());
			resultData.putInt(EXTRA_STATUS_UPDATE, 100);

			if (receiver != null)
				receiver.send(STATUS_FINISHED, resultData);

		} else {

			AnalyticsUtils.getInstance(this).trackVariable(5, "userArtists",
					String.valueOf(cursor.getCount()));
			// The 1-based position of the current row, advanced for every row including skipped
			// ones; it drives the percentage and becomes each match's id.
			float i = 1;

			while (cursor.moveToNext()) {

				String name = cursor.getString(cursor.getColumnIndex(AudioColumns.ARTIST));
				// Rows without a name, or whose trimmed name contains unknown in any case, are
				// skipped without a request or progress update.
				if (name == null || name.toLowerCase().trim().contains("unknown")) {
					i++;
					continue;
				}

				// Float division keeps the fraction, so row 3 of 12 gives 3/12*100 = 25.
				int percentage = (int) (i / cursor.getCount() * 100);

				if (receiver != null) {
					final Bundle bundle = new Bundle();
					bundle.putInt(EXTRA_STATUS_UPDATE, percentage);
					// During the scan this extra carries the total artist count; only the finished
					// bundle puts the number of matches there.
					bundle.putInt(EXTRA_STATUS_NUM_FOUND, cursor.getCount());
					receiver.send(STATUS_RUNNING, bundle);
				}

				final String api_artists_search =
						"https://api.songkick.com/api/3.0/search/artists.json";
				Bundle parameters = new Bundle();
				parameters.putString("query", name);
				parameters.putString("apikey", NativeKeys.getSongkickKey());

				try {
					String response = HttpUtils.openUrl(api_artists_search, 1, parameters);

					if (response != null) {
						JSONObject results = new JSONObject(response);
						JSONObject resultsPage = results.getJSONObject("resultsPage");
						JSONObject resultResults = resultsPage.getJSONObject("results");
						JSONArray artist = resultResults.getJSONArray("artist");
						int artistLength = artist.length();

						// Any search hit counts as a match; the library's own artist name and row
						// position are stored, not the search result.
						if (artistLength > 0) {
							JSONObject obj = new JSONObject();
							obj.put("name",
									cursor.getString(cursor.getColumnIndex(AudioColumns.ARTIST)));
							obj.put("id", (int) i);
							matchedArtists.put(obj);
						}
					}
				} catch (HttpResponseException e) {
					Log.e("Gigbeat", "Error validating artist..." + e.toString());
				} catch (JSONException e) {
					Log.e("Gigbeat", "Error parsing library: " + e.toString());
				}
				i++;
			}

			cursor.close();

			Bundle resultData = new Bundle();
			resultData.putString("artists", matchedArtists.toString());
			resultData.putInt(EXTRA_STATUS_NUM_FOUND, matchedArtists.length());
			resultData.putInt(EXTRA_STATUS_UPDATE, 100);

			if (receiver != null)
				receiver.send(STATUS_FINISHED, resultData);
		}
	}
}
