/*
 * Starts the tour lookup service whenever a music player broadcast names an artist that differs,
 * ignoring case, from the last one seen. The last name is kept in default shared preferences, so
 * repeated broadcasts for the same artist start nothing.
 */
package fm.gigbeat.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import fm.gigbeat.android.service.ArtistTourService;

public class MusicPlayerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final Bundle b = intent.getExtras();
		
		if (b != null) {
			if (b.getString("artist") != null) {
				final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				String lastArtist = preferences.getString("prev_listening_artist", "");
				
				// The stored default is the empty string, so the first non-empty artist always
				// counts as new.
				if (!lastArtist.equalsIgnoreCase(b.getString("artist"))) {
					// A new artist is playing, so look up their tour
					final Intent service = new Intent(context, ArtistTourService.class);
					service.putExtra("isListeningToMusic", true);
					service.putExtra("artist", b.getString("artist"));
					context.startService(service);
					
					// commit writes synchronously, so the next broadcast already compares against
					// this artist.
					preferences.edit().remove("prev_listening_artist").putString("prev_listening_artist", b.getString("artist")).commit();
				}
			}
		}
	}

}
