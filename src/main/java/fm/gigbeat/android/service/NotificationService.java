/*
 * Posts one reminder notification for favorited events that fall within a window around now and
 * have not yet triggered one, then flags them so later runs skip them. The favorites content URI
 * is queried once. If the upcoming-notifications preference is on, the notification's sound and
 * vibration come from preferences, and its content depends on the row count: a single event opens
 * its detail screen with an Event rebuilt from the row and its stored venue and performer JSON,
 * while several events open the favorites list. After posting, the same cursor is replayed to
 * collect every event_id and set did_notify to 1 in one update.
 */
package fm.gigbeat.android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import fm.gigbeat.android.R;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.songkick.Event;
import fm.gigbeat.android.songkick.Venue;
import fm.gigbeat.android.ui.EventDetailActivity;
import fm.gigbeat.android.ui.FavoritesActivity;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A background service which checks if any favorited events are coming up,
 * and subsequently notifies the user.
 * 
 */
public class NotificationService extends IntentService {

	private static final String TAG = "NotificationService";

	public NotificationService() {
		super("NotificationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// favorite events from one day ago up to two days ahead that were not notified yet
		Cursor cursor =
				getContentResolver().query(GigbeatContract.FavoriteEvents.CONTENT_URI, null,
						"event_date" + " >= ?" + " AND "
								+ "event_date" + " <= ?" + " AND "
								+ "did_notify" + " != 1",
						new String[] { String.valueOf(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS),
								String.valueOf(System.currentTimeMillis() + 172800000L) }, null);

		if (cursor != null) {
			int count = cursor.getCount();

			// With no matching events the cursor is closed and nothing is posted.
			if (count == 0) {
				cursor.close();
			} else {

				Notification notif =
						new Notification(R.drawable.ic_notification_reminder,
								getString(R.string.notif_reminder_ticker), System.currentTimeMillis());

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

				// When this preference is off, no notification is posted and no row is marked, so
				// the same events are picked up again on the next run.
				if (prefs.getBoolean("preference_upcoming_notifications", true)) {

					String ringtone =
							prefs.getString("preference_upcoming_notification_ringtone", null);
					boolean vibrate = prefs.getBoolean("preference_upcoming_vibrate", true);

					// A null ringtone preference selects the system default sound, the value
					// silent removes sound, and any other value is parsed as a sound URI.
					if (ringtone != null) {
						if (ringtone.equals("silent")) {
							notif.sound = null;
						} else {
							notif.sound = Uri.parse(ringtone);
						}
					} else {
						notif.defaults |= Notification.DEFAULT_SOUND;
					}

					if (vibrate == true) {
						// Android reads this pattern as alternating off and on durations in
						// milliseconds, starting with a wait.
						notif.vibrate = new long[] { 100, 250, 100, 250 };
					}

					if (count == 1) {
						// The cursor starts before the first row, so it must be moved onto the
						// single row before its columns can be read.
						cursor.moveToNext();

						// data for EventDetailActivity
						Event event = new Event();
						event.setDisplayName(cursor.getString(cursor
								.getColumnIndex("display_name")));
						event.setDate(new Date(cursor.getLong(cursor
								.getColumnIndex("event_date"))));
						event.setId(cursor.getString(cursor
								.getColumnIndex("event_id")));
						event.setUri(cursor.getString(cursor
								.getColumnIndex("event_uri")));
						event.setType(cursor.getInt(cursor
								.getColumnIndex("event_type")));

						try {

							// Venue and performers are stored as JSON text. A malformed or
							// incomplete value is logged and the event is still sent, only without
							// a venue or without performers.
							JSONObject venue =
									new JSONObject(cursor.getString(cursor
											.getColumnIndex("venue")));
							Venue v = new Venue();
							v.setDisplayName(venue.getString("display_name"));
							v.setCity(venue.getString("city"));
							// country and venue_id are optional, while a missing city, lat, lng or
							// metro_id aborts the whole venue.
							if (venue.has("country"))
								v.setCountry(venue.getString("country"));
							v.setLatitude(venue.getString("lat"));
							v.setLongitude(venue.getString("lng"));
							if (venue.has("venue_id"))
								v.setVenueId(venue.getString("venue_id"));
							v.setMetroId(venue.getString("metro_id"));
							event.setVenue(v);

						} catch (JSONException e) {
							Log.e("Gigbeat", "Error building venue object for event: " + e.toString());
						}

						try {

							JSONArray performers =
									new JSONArray(cursor.getString(cursor
											.getColumnIndex("performers")));
							int size = performers.length();
							Artist[] artists = new Artist[size];

							for (int i = 0; i < size; i++) {
								JSONObject artist = performers.getJSONObject(i);

								Artist a = new Artist();
								a.setDisplayName(artist.getString("display_name"));
								a.setId(artist.getString("id"));
								// avatar_url, on_tour and billing_index are optional; on_tour is
								// read as epoch milliseconds into a Date.
								if (artist.has("avatar_url"))
									a.setAvatarUrl(artist.getString("avatar_url"));
								if (artist.has("on_tour"))
									a.setOnTourUntil(new Date(artist.getLong("on_tour")));
								if (artist.has("billing_index"))
									a.setBillingIndex(artist.getInt("billing_index"));

								artists[i] = a;
							}

							event.setPerformers(artists);

						} catch (JSONException e) {
							Log.e("Gigbeat", "Error building artist object for event: " + e.toString());
						}

						Intent openIntent =
								new Intent(NotificationService.this, EventDetailActivity.class);
						openIntent.putExtra("event", event);

						String eventDisplayName =
								cursor.getString(cursor
										.getColumnIndex("display_name"));
						PendingIntent pendingIntent =
								PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						notif.setLatestEventInfo(this, getString(R.string.notif_event_reminder),
								eventDisplayName, pendingIntent);
					} else {
						Intent openIntent =
								new Intent(NotificationService.this, FavoritesActivity.class);
						PendingIntent pendingIntent =
								PendingIntent.getActivity(this, 0, openIntent, 0);
						notif.setLatestEventInfo(this, getString(R.string.notif_event_reminder),
								getString(R.string.notif_multiple_reminders, count), pendingIntent);
					}

					NotificationManager manager =
							(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					manager.notify(2, notif);

					// Rewinds to before the first row so the loop visits every row from the start,
					// including the one already read in the single-event branch.
					cursor.move(-1);
					StringBuffer sb = new StringBuffer();
					boolean isFirstValue = true;

					while (cursor.moveToNext()) {
						if (isFirstValue == true) {
							isFirstValue = false;
						} else {
							sb.append(",");
						}
						String eventId =
								cursor.getString(cursor
										.getColumnIndex("event_id"));
						sb.append(eventId);
					}

					ContentValues values = new ContentValues();
					values.put("did_notify", 1);
					// IDs are joined with commas, so rows 12 and 15 yield event_id IN (12,15).
					String selection = "event_id" + " IN (" + sb.toString() + ")";
					getContentResolver().update(GigbeatContract.FavoriteEvents.CONTENT_URI, values,
							selection, null);

					cursor.close();
				}
			}
		}
	}

}
