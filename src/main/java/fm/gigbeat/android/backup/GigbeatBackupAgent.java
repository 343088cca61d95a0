/*
 * Saves six groups of user data to Android's key/value backup service and puts them back on
 * restore. onBackup calls one writer per group. Each writer reads rows from a content provider, or
 * from the default shared preferences for settings, turns them into a JSON array or object, and
 * writes that as one entity under its key constant. It then appends the current time to the
 * new-state file. onRestore walks the entities in the order the backup service supplies them and
 * hands each one to the matching reader, which parses the JSON and inserts only the rows whose
 * identifying column is not already present locally.
 */
package fm.gigbeat.android.backup;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;

import fm.gigbeat.android.provider.GigbeatContract;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backup and restore share the key constants below. A key written by a backup writer must match
 * the one tested in onRestore, or that entity is skipped when restoring.
 */
public class GigbeatBackupAgent extends BackupAgent {
	/**
	 * onRestore matches keys by exact string equality, so renaming a key stops data saved under
	 * the old name from being restored.
	 */
	public static final String FAVORITES_BACKUP_KEY = "EventFavorites";
	public static final String ARTISTS_BACKUP_KEY = "Artists";
	public static final String SETTINGS_BACKUP_KEY = "Settings";
	public static final String CHECKIN_BACKUP_KEY = "CheckIns";
	public static final String CITIES_BACKUP_KEY = "Cities";
	public static final String VENUES_BACKUP_KEY = "Venues";
	
	/**
	 * Runs the six writers in a fixed order. Each writer catches its own JSON and I/O errors, so a
	 * failure in one group does not stop the others. Every group is written in full on each pass.
	 */
	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput out, ParcelFileDescriptor newState) {
		backupFavoriteEvents(out, newState);
		backupArtists(out, newState);
		backupSettings(out, newState);
		backupCheckinsData(out, newState);
		backupCitiesData(out, newState);
		backupVenuesData(out, newState);
	}

	/**
	 * The ifs are not chained with else, but the six keys are distinct, so at most one reader runs
	 * per entity. An entity with any other key is left unread, and the next readNextHeader call
	 * skips its data. An IOException from the header loop ends the whole restore, while each
	 * reader catches its own errors and the loop continues.
	 */
	@Override
	public void onRestore(BackupDataInput in, int appVersionCode, ParcelFileDescriptor newState) {
		try {
			while (in.readNextHeader()) {
				String key = in.getKey();
				// size is the byte count that the writer passed to writeEntityHeader, and each
				// reader uses it to allocate an exact buffer.
				int size = in.getDataSize();

				if (key.equals(FAVORITES_BACKUP_KEY)) {
					restoreFavoriteEvents(in, size);
				}
				
				if (key.equals(ARTISTS_BACKUP_KEY)) {
					restoreArtists(in, size);
				}

				if (key.equals(SETTINGS_BACKUP_KEY)) {
					restoreSettingsData(in, size);
				}
				
				if (key.equals(CHECKIN_BACKUP_KEY)) {
					restoreCheckinsData(in, size);
				}
				
				if (key.equals(CITIES_BACKUP_KEY)) {
					restoreCitiesData(in, size);
				}
				
				if (key.equals(VENUES_BACKUP_KEY)) {
					restoreVenuesData(in, size);
				}
			}
		} catch (IOException e) {
			Log.w("Gigbeat", "Warning: error restoring the backup: "+e.toString());
		}
	}
	
	/**
	 * Columns are read by position from EventQuery, so they depend on the provider returning its
	 * columns in that order when the projection is null. If the query returns null, no entity is
	 * written, and a later restore simply finds no favourites key.
	 */
	private void backupFavoriteEvents(BackupDataOutput out, ParcelFileDescriptor newState) {
		ContentResolver resolver = getContentResolver();
		Cursor cur = resolver.query(GigbeatContract.FavoriteEvents.CONTENT_URI, null, null, null, null);
		if (cur != null) {
			JSONArray events = new JSONArray();
			while (cur.moveToNext()) {
				// The try is per row. A row whose performers or venue text is not valid JSON is
				// logged and left out, and the remaining rows are still backed up.
				try {
					JSONObject event = new JSONObject();
					// JSONObject.put with a null value removes the key, so a null column leaves
					// that field absent. The restorer reads these fields with getString, so it
					// needs them present.
					event.put("id", cur.getString(EventQuery._ID));
					event.put("name", cur.getString(EventQuery.DISPLAY_NAME));
					event.put("event_id", cur.getString(EventQuery.EVENT_ID));
					event.put("event_uri", cur.getString(EventQuery.EVENT_URI));
					event.put("event_type", cur.getInt(EventQuery.EVENT_TYPE));
					event.put("event_date", cur.getLong(EventQuery.EVENT_DATE));
					
					// performers and venue are stored as JSON text in the table. Parsing them here
					// nests them as real JSON rather than escaped strings, and the restorer turns
					// them back into text with toString.
					JSONArray performers = new JSONArray(cur.getString(EventQuery.PERFORMERS));
					event.put("performers", performers);
					
					JSONObject venue = new JSONObject(cur.getString(EventQuery.VENUE));
					event.put("venue", venue);
					
					events.put(event);
				} catch (JSONException e) {
					Log.w("Gigbeat", "Error generating backup JSON.");
				}
			}
			cur.close();
			
			// getBytes here and new String in the restorer both use the platform default charset.
			// The header length is a byte count, not a character count: the name Café is 4
			// characters but 5 bytes in UTF-8, the Android default.
			byte[] bytes = events.toString().getBytes();
			int len = bytes.length;
			try {
				// Header and data are written in this order with the same length. An empty table
				// still writes the two bytes of [], so the key exists in the backup.
				out.writeEntityHeader(FAVORITES_BACKUP_KEY, len);
				out.writeEntityData(bytes, len);
				
				// Each writer opens its own stream on the same state descriptor, so the file
				// receives one long per group that was written successfully, in onBackup's order.
				FileOutputStream outStream = new FileOutputStream(newState.getFileDescriptor());
				DataOutputStream outData = new DataOutputStream(outStream);
				// Wall-clock milliseconds, written as 8 big-endian bytes by DataOutputStream.
				long modified = System.currentTimeMillis();
				outData.writeLong(modified);
			} catch (IOException e) {
				Log.w("Gigbeat", "Error writing to backup agent: "+e.toString());
			}
		}
	}
	
	/**
	 * Merges the backed-up favourites into whatever the table already holds instead of replacing
	 * it. A JSONException on any element stops the loop: events before that element stay inserted
	 * and those after it are skipped.
	 */
	private void restoreFavoriteEvents(BackupDataInput in, int size) {
		try {
			byte[] bytes = new byte[size];
			// The buffer is sized from the header and filled in one call. A zero-size entity would
			// give an empty string, which JSONArray rejects with JSONException.
			in.readEntityData(bytes, 0, size);
			String data = new String(bytes);
			
			JSONArray events = new JSONArray(data);
			int numEvents = events.length();
			
			ContentResolver resolver = getContentResolver();
			Cursor cur = resolver.query(GigbeatContract.FavoriteEvents.CONTENT_URI, null, null, null, null);
			// The event_ids already stored are collected once, before any insert. The list is not
			// updated by the inserts below, so an event_id repeated within the backup array itself
			// is inserted once per occurrence.
			ArrayList<String> eventIds = new ArrayList<String>();
			if (cur != null) {
				while (cur.moveToNext()) {
					// getColumnIndex looks the column up by name, unlike the positional EventQuery
					// indexes used by the writer.
					eventIds.add(cur.getString(cur.getColumnIndex("event_id")));
				}
				cur.close();
			}
			
			for (int i = 0; i < numEvents; i++) {
				JSONObject event = events.getJSONObject(i);
				ContentValues values = new ContentValues();
				// The backed-up _id is passed in the insert values, so the provider receives the
				// original row id along with the event.
				values.put("_id", event.getString("id"));
				values.put("display_name", event.getString("name"));
				values.put("event_id", event.getString("event_id"));
				values.put("event_type", event.getInt("event_type"));
				values.put("event_date", event.getLong("event_date"));
				values.put("event_uri", event.getString("event_uri"));
				values.put("performers", event.getJSONArray("performers").toString());
				values.put("venue", event.getJSONObject("venue").toString());
				
				// For example, with local ids {"101"} and a backup holding events 101 and 202,
				// only 202 is inserted and the local row for 101 is kept.
				if (!eventIds.contains(event.getString("event_id"))) {
					resolver.insert(GigbeatContract.FavoriteEvents.CONTENT_URI, values);
				}
			}
		} catch (IOException e) {
			Log.w("Gigbeat", "Warning: error restoring the backup: "+e.toString());
		} catch (JSONException e) {
			Log.w("Gigbeat", "Warning: JSON error restoring the backup: "+e.toString());
		}
	}
	
	/**
	 * Same layout as the favourites writer, but only rows with should_backup = 1 are selected, so
	 * unflagged artists are neither saved nor restored. Every field, including the flag columns,
	 * is read with getString, so numbers travel as their text form.
	 */
	private void backupArtists(BackupDataOutput out, ParcelFileDescriptor newState) {
		ContentResolver resolver = getContentResolver();
		Cursor cur = resolver.query(GigbeatContract.Artists.CONTENT_URI, null, "should_backup = 1", null, null);
		if (cur != null) {
			JSONArray artists = new JSONArray();
			while (cur.moveToNext()) {
				try {
					JSONObject artist = new JSONObject();
					artist.put("name", cur.getString(ArtistQuery.NAME));
					// A null column drops its key from the object. On restore, the three fields
					// read with optString tolerate a missing key, while the five read with
					// getString require it.
					artist.put("on_tour_until", cur.getString(ArtistQuery.ON_TOUR_UNTIL));
					artist.put("songkick_id", cur.getString(ArtistQuery.SONGKICK_ID));
					artist.put("thumbnail", cur.getString(ArtistQuery.THUMBNAIL));
					artist.put("sync_account", cur.getString(ArtistQuery.SYNC_ACCOUNT));
					artist.put("in_metro_area", cur.getString(ArtistQuery.IN_METRO_AREA));
					artist.put("is_recommendation", cur.getString(ArtistQuery.IS_RECOMMENDATION));
					artist.put("should_backup", cur.getString(ArtistQuery.SHOULD_BACKUP));
					
					artists.put(artist);
				} catch (JSONException e) {
					Log.w("Gigbeat", "Warning: error generating artist backup: "+e.toString());
				}
			}
			cur.close();
			
			byte[] bytes = artists.toString().getBytes();
			int len = bytes.length;
			try {
				out.writeEntityHeader(ARTISTS_BACKUP_KEY, len);
				out.writeEntityData(bytes, len);
				
				FileOutputStream outStream = new FileOutputStream(newState.getFileDescriptor());
				DataOutputStream outData = new DataOutputStream(outStream);
				long modified = System.currentTimeMillis();
				outData.writeLong(modified);
			} catch (IOException e) {
				Log.w("Gigbeat", "Error writing to backup agent: "+e.toString());
			}
		}
	}
	
	/**
	 * Deduplicates on songkick_id against every artist row, not only flagged ones, so a backed-up
	 * artist is skipped when any local row shares its id.
	 */
	private void restoreArtists(BackupDataInput in, int size) {
		try {
			byte[] bytes = new byte[size];
			in.readEntityData(bytes, 0, size);
			String data = new String(bytes);
			
			JSONArray artists = new JSONArray(data);
			int numArtists = artists.length();
			
			ContentResolver resolver = getContentResolver();
			Cursor cur = resolver.query(GigbeatContract.Artists.CONTENT_URI, null, null, null, null);
			ArrayList<String> artistIds = new ArrayList<String>();
			if (cur != null) {
				while (cur.moveToNext()) {
					artistIds.add(cur.getString(cur.getColumnIndex("songkick_id")));
				}
				cur.close();
			}
			
			for (int i = 0; i < numArtists; i++) {
				JSONObject artist = artists.getJSONObject(i);
				
				ContentValues values = new ContentValues();
				values.put("name", artist.getString("name"));
				// optString with a null fallback returns null when the key is absent. A null
				// column saved by the writer is therefore restored as SQL NULL rather than empty
				// text.
				values.put("on_tour_until", artist.optString("on_tour_until", null));
				values.put("songkick_id", artist.optString("songkick_id", null));
				values.put("thumbnail", artist.optString("thumbnail", null));
				values.put("sync_account", artist.getString("sync_account"));
				values.put("in_metro_area", artist.getString("in_metro_area"));
				values.put("is_recommendation", artist.getString("is_recommendation"));
				values.put("should_backup", artist.getString("should_backup"));
				
				// contains compares with equals and accepts null. If the backup lacks songkick_id
				// and any existing row has a null songkick_id, the artist is not inserted; with no
				// such row, it is.
				if (!artistIds.contains(artist.optString("songkick_id", null))) {
					resolver.insert(GigbeatContract.Artists.CONTENT_URI, values);
				}
			}
		} catch (IOException e) {
			Log.w("Gigbeat", "Warning: Error restoring the backup: "+e.toString());
		} catch (JSONException e) {
			Log.w("Gigbeat", "Warning: JSON error restoring the backup: "+e.toString());
		}
	}
	
	// Backs up account details, tokens and preferences that have been set.
	private void backupSettings(BackupDataOutput out, ParcelFileDescriptor newState) {
		// Only keys that exist in the default preferences are copied. An unset preference
		// therefore stays unset after restore instead of being fixed to the fallback values given
		// here.
		JSONObject settings = new JSONObject();
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			if (prefs.contains("songkick.login")) {
				settings.put("songkick.login", prefs.getString("songkick.login", ""));
			}
			if (prefs.contains("lastfm.login")) {
				settings.put("lastfm.login", prefs.getString("lastfm.login", ""));
				// The companion secret is copied whenever its login key exists, as empty text if
				// the secret itself is missing, so the restorer's getString on it always finds a
				// value.
				settings.put("lastfm.sk", prefs.getString("lastfm.sk", ""));
			}
			if (prefs.contains("foursquare.auth")) {
				settings.put("foursquare.auth", prefs.getString("foursquare.auth", ""));
			}
			if (prefs.contains("rdio.token")) {
				settings.put("rdio.token", prefs.getString("rdio.token", ""));
				settings.put("rdio.secret", prefs.getString("rdio.secret", ""));
			}
			
			// Booleans are stored as JSON booleans so that getBoolean reads them back on restore.
			// The false fallback is not reached, because contains was checked first.
			if (prefs.contains("preference_sync_wifi")) {
				settings.put("preference_sync_wifi", prefs.getBoolean("preference_sync_wifi", false));
			}
			if (prefs.contains("preference_hide_artists")) {
				settings.put("preference_hide_artists", prefs.getBoolean("preference_hide_artists", false));
			}
			if (prefs.contains("preference_enable_icons")) {
				settings.put("preference_enable_icons", prefs.getBoolean("preference_enable_icons", false));
			}
			if (prefs.contains("preference_upcoming_notifications")) {
				settings.put("preference_upcoming_notifications", prefs.getBoolean("preference_upcoming_notifications", false));
			}
			if (prefs.contains("preference_upcoming_notification_ringtone")) {
				// Ringtone choices are strings, so they are read with getString; reading one with
				// getBoolean would throw ClassCastException.
				settings.put("preference_upcoming_notification_ringtone", prefs.getString("preference_upcoming_notification_ringtone", null));
			}
			if (prefs.contains("preference_upcoming_vibrate")) {
				settings.put("preference_upcoming_vibrate", prefs.getBoolean("preference_upcoming_vibrate", false));
			}
			if (prefs.contains("preference_new_event_notifications")) {
				settings.put("preference_new_event_notifications", prefs.getBoolean("preference_new_event_notifications", false));
			}
			if (prefs.contains("preference_new_event_notification_ringtone")) {
				settings.put("preference_new_event_notification_ringtone", prefs.getString("preference_new_event_notification_ringtone", null));
			}
			if (prefs.contains("preference_new_event_vibrate")) {
				settings.put("preference_new_event_vibrate", prefs.getBoolean("preference_new_event_vibrate", false));
			}
			if (prefs.contains("preference_sk_sync_artists")) {
				settings.put("preference_sk_sync_artists", prefs.getBoolean("preference_sk_sync_artists", false));
			}
			if (prefs.contains("preference_sk_sync_calendar")) {
				settings.put("preference_sk_sync_calendar", prefs.getBoolean("preference_sk_sync_calendar", false));
			}
			if (prefs.contains("preference_sk_sync_location")) {
				settings.put("preference_sk_sync_location", prefs.getBoolean("preference_sk_sync_location", false));
			}
			if (prefs.contains("preference_lastfm_sync_artists")) {
				settings.put("preference_lastfm_sync_artists", prefs.getBoolean("preference_lastfm_sync_artists", false));
			}
			if (prefs.contains("preference_foursquare_facebook")) {
				settings.put("preference_foursquare_facebook", prefs.getBoolean("preference_foursquare_facebook", false));
			}
			if (prefs.contains("preference_foursquare_twitter")) {
				settings.put("preference_foursquare_twitter", prefs.getBoolean("preference_foursquare_twitter", false));
			}
		} catch (JSONException e) {
			// A JSONException keeps the keys added so far, and the partial object is still written
			// below.
			Log.w("Gigbeat", "Warning: Error backing up settings: "+e.toString());
		}

		// Unlike the table writers, this entity is always written, as {} when no keys are set.
		byte[] bytes = settings.toString().getBytes();
		int len = bytes.length;
		try {
			out.writeEntityHeader(SETTINGS_BACKUP_KEY, len);
			out.writeEntityData(bytes, len);
			
			FileOutputStream outStream = new FileOutputStream(newState.getFileDescriptor());
			DataOutputStream outData = new DataOutputStream(outStream);
			long modified = System.currentTimeMillis();
			outData.writeLong(modified);
		} catch (IOException e) {
			Log.w("Gigbeat", "Error writing to backup agent: "+e.toString());
		}
	}
	
	/**
	 * Applies each saved key with its own edit and commit, in the order listed. A JSONException,
	 * for example from getBoolean on a value it cannot read as a boolean, stops at that key and
	 * leaves the earlier keys already committed. Keys absent from the backup are not touched, so a
	 * local value survives.
	 */
	private void restoreSettingsData(BackupDataInput in, int size) {
		try {
			byte[] bytes = new byte[size];
			in.readEntityData(bytes, 0, size);
			String data = new String(bytes);
			JSONObject settings = new JSONObject(data);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			
			if (settings.has("songkick.login")) {
				prefs.edit().putString("songkick.login", settings.getString("songkick.login")).commit();
			}
			if (settings.has("lastfm.login")) {
				// The login and its companion secret are put in one editor and committed together.
				prefs.edit().putString("lastfm.login", settings.getString("lastfm.login"))
							.putString("lastfm.sk", settings.getString("lastfm.sk")).commit();
			}
			if (settings.has("foursquare.auth")) {
				prefs.edit().putString("foursquare.auth", settings.getString("foursquare.auth")).commit();
			}
			if (settings.has("rdio.token")) {
				prefs.edit().putString("rdio.token", settings.getString("rdio.token"))
							.putString("rdio.secret", settings.getString("rdio.secret")).commit();
			}
			
			// Now for the prefs
			if (settings.has("preference_sync_wifi")) {
				prefs.edit().putBoolean("preference_sync_wifi", settings.getBoolean("preference_sync_wifi")).commit();
			}
			if (settings.has("preference_hide_artists")) {
				prefs.edit().putBoolean("preference_hide_artists", settings.getBoolean("preference_hide_artists")).commit();
			}
			if (settings.has("preference_enable_icons")) {
				prefs.edit().putBoolean("preference_enable_icons", settings.getBoolean("preference_enable_icons")).commit();
			}
			if (settings.has("preference_upcoming_notifications")) {
				prefs.edit().putBoolean("preference_upcoming_notifications", settings.getBoolean("preference_upcoming_notifications")).commit();
			}
			if (settings.has("preference_upcoming_notification_ringtone")) {
				// Ringtones are restored as strings, matching how the writer stored them.
				prefs.edit().putString("preference_upcoming_notification_ringtone", settings.getString("preference_upcoming_notification_ringtone")).commit();
			}
			if (settings.has("preference_upcoming_vibrate")) {
				prefs.edit().putBoolean("preference_upcoming_vibrate", settings.getBoolean("preference_upcoming_vibrate")).commit();
			}
			if (settings.has("preference_new_event_notifications")) {
				prefs.edit().putBoolean("preference_new_event_notifications", settings.getBoolean("preference_new_event_notifications")).commit();
			}
			if (settings.has("preference_new_event_notification_ringtone")) {
				prefs.edit().putString("preference_new_event_notification_ringtone", settings.getString("preference_new_event_notification_ringtone")).commit();
			}
			if (settings.has("preference_new_event_vibrate")) {
				prefs.edit().putBoolean("preference_new_event_vibrate", settings.getBoolean("preference_new_event_vibrate")).commit();
			}
			if (settings.has("preference_sk_sync_artists")) {
				prefs.edit().putBoolean("preference_sk_sync_artists", settings.getBoolean("preference_sk_sync_artists")).commit();
			}
			if (settings.has("preference_sk_sync_calendar")) {
				prefs.edit().putBoolean("preference_sk_sync_calendar", settings.getBoolean("preference_sk_sync_calendar")).commit();
			}
			if (settings.has("preference_sk_sync_location")) {
				prefs.edit().putBoolean("preference_sk_sync_location", settings.getBoolean("preference_sk_sync_location")).commit();
			}
			if (settings.has("preference_lastfm_sync_artists")) {
				prefs.edit().putBoolean("preference_lastfm_sync_artists", settings.getBoolean("preference_lastfm_sync_artists")).commit();
			}
			if (settings.has("preference_foursquare_facebook")) {
				prefs.edit().putBoolean("preference_foursquare_facebook", settings.getBoolean("preference_foursquare_facebook")).commit();
			}
			if (settings.has("preference_foursquare_twitter")) {
				prefs.edit().putBoolean("preference_foursquare_twitter", settings.getBoolean("preference_foursquare_twitter")).commit();
			}
		} catch (IOException e) {
			Log.w("Gigbeat", "Error restoring settings: "+e.toString());
		} catch (JSONException e) {
			Log.w("Gigbeat", "Error restoring settings: "+e.toString());
		}
	}
	
	/**
	 * Same JSON layout as the favourites writer, with checkin_data added and no _id. It reads the
	 * check-ins table through the same EventQuery positions, so that table must present the shared
	 * columns at the same indexes and checkin_data at index 8.
	 */
	public void backupCheckinsData(BackupDataOutput out, ParcelFileDescriptor newState) {
		ContentResolver resolver = getContentResolver();
		Cursor cur = resolver.query(GigbeatContract.EventCheckins.CONTENT_URI, null, null, null, null);
		if (cur != null) {
			JSONArray events = new JSONArray();
			while (cur.moveToNext()) {
				try {
					JSONObject event = new JSONObject();
					event.put("name", cur.getString(EventQuery.DISPLAY_NAME));
					event.put("event_id", cur.getString(EventQuery.EVENT_ID));
					event.put("event_uri", cur.getString(EventQuery.EVENT_URI));
					event.put("event_type", cur.getInt(EventQuery.EVENT_TYPE));
					event.put("event_date", cur.getLong(EventQuery.EVENT_DATE));
					// checkin_data is copied as plain text; unlike performers and venue, it is not
					// parsed.
					event.put("checkin_data", cur.getString(EventQuery.CHECKIN_DATA));
					
					JSONArray performers = new JSONArray(cur.getString(EventQuery.PERFORMERS));
					event.put("performers", performers);
					
					JSONObject venue = new JSONObject(cur.getString(EventQuery.VENUE));
					event.put("venue", venue);
					
					events.put(event);
				} catch (JSONException e) {
					Log.w("Gigbeat", "Error generating backup JSON.");
				}
			}
			cur.close();
			
			byte[] bytes = events.toString().getBytes();
			int len = bytes.length;
			try {
				out.writeEntityHeader(CHECKIN_BACKUP_KEY, len);
				out.writeEntityData(bytes, len);
				
				FileOutputStream outStream = new FileOutputStream(newState.getFileDescriptor());
				DataOutputStream outData = new DataOutputStream(outStream);
				long modified = System.currentTimeMillis();
				outData.writeLong(modified);
			} catch (IOException e) {
				Log.w("Gigbeat", "Error writing to backup agent: "+e.toString());
			}
		}
	}
	
	/**
	 * Mirrors the favourites restorer against the check-ins table and deduplicates on event_id. No
	 * _id is supplied to the insert, because the writer did not save one.
	 */
	public void restoreCheckinsData(BackupDataInput in, int size) {
		try {
			byte[] bytes = new byte[size];
			in.readEntityData(bytes, 0, size);
			String data = new String(bytes);
			
			JSONArray events = new JSONArray(data);
			int numEvents = events.length();
			
			ContentResolver resolver = getContentResolver();
			Cursor cur = resolver.query(GigbeatContract.EventCheckins.CONTENT_URI, null, null, null, null);
			ArrayList<String> eventIds = new ArrayList<String>();
			if (cur != null) {
				while (cur.moveToNext()) {
					eventIds.add(cur.getString(cur.getColumnIndex("event_id")));
				}
				cur.close();
			}
			
			for (int i = 0; i < numEvents; i++) {
				JSONObject event = events.getJSONObject(i);
				ContentValues values = new ContentValues();
				values.put("display_name", event.getString("name"));
				values.put("event_id", event.getString("event_id"));
				values.put("event_type", event.getInt("event_type"));
				values.put("event_date", event.getLong("event_date"));
				values.put("event_uri", event.getString("event_uri"));
				values.put("performers", event.getJSONArray("performers").toString());
				values.put("venue", event.getJSONObject("venue").toString());
				// getString requires checkin_data to be present, so a row saved with a null
				// check-in value ends this entity's restore at that element.
				values.put("checkin_data", event.getString("checkin_data"));
				
				if (!eventIds.contains(event.getString("event_id"))) {
					resolver.insert(GigbeatContract.EventCheckins.CONTENT_URI, values);
				}
			}
		} catch (IOException e) {
			Log.w("Gigbeat", "Warning: error restoring the backup: "+e.toString());
		} catch (JSONException e) {
			Log.w("Gigbeat", "Warning: JSON error restoring the backup: "+e.toString());
		}
	}
	
	/**
	 * latitude and longitude are read as strings, so they are stored as the text the cursor gives
	 * for those columns rather than as JSON numbers.
	 */
	public void backupCitiesData(BackupDataOutput out, ParcelFileDescriptor newState) {
		ContentResolver resolver = getContentResolver();
		Cursor cur = resolver.query(GigbeatContract.FavoriteCities.CONTENT_URI, null, null, null, null);
		if (cur != null) {
			JSONArray cities = new JSONArray();
			while (cur.moveToNext()) {
				try {
					JSONObject city = new JSONObject();
					city.put("display_name", cur.getString(CityQuery.DISPLAY_NAME));
					city.put("latitude", cur.getString(CityQuery.LATITUDE));
					city.put("longitude", cur.getString(CityQuery.LONGITUDE));
					city.put("metro_id", cur.getString(CityQuery.METRO_ID));
					city.put("country", cur.getString(CityQuery.COUNTRY));
					
					cities.put(city);
				} catch (JSONException e) {
					Log.e("Gigbeat", "Error backing up cities: "+e.toString());
				}
			}
			cur.close();
			
			byte[] bytes = cities.toString().getBytes();
			int len = bytes.length;
			try {
				out.writeEntityHeader(CITIES_BACKUP_KEY, len);
				out.writeEntityData(bytes, len);
				
				FileOutputStream outStream = new FileOutputStream(newState.getFileDescriptor());
				DataOutputStream outData = new DataOutputStream(outStream);
				long modified = System.currentTimeMillis();
				outData.writeLong(modified);
			} catch (IOException e) {
				Log.w("Gigbeat", "Error writing to backup agent: "+e.toString());
			}
		}
	}
	
	/**
	 * Deduplicates on metro_id. A backed-up city is skipped when any local favourite city already
	 * has the same metro_id, even if its name differs.
	 */
	public void restoreCitiesData(BackupDataInput in, int size) {
		try {
			byte[] bytes = new byte[size];
			in.readEntityData(bytes, 0, size);
			String data = new String(bytes);
			
			JSONArray cities = new JSONArray(data);
			int numCities = cities.length();
			
			ContentResolver resolver = getContentResolver();
			Cursor cur = resolver.query(GigbeatContract.FavoriteCities.CONTENT_URI, null, null, null, null);
			ArrayList<String> metros = new ArrayList<String>();
			if (cur != null) {
				while (cur.moveToNext()) {
					metros.add(cur.getString(cur.getColumnIndex("metro_id")));
				}
				cur.close();
			}
			
			for (int i = 0; i < numCities; i++) {
				JSONObject city = cities.getJSONObject(i);
				ContentValues values = new ContentValues();
				values.put("display_name", city.getString("display_name"));
				values.put("latitude", city.getString("latitude"));
				values.put("longitude", city.getString("longitude"));
				values.put("metro_id", city.getString("metro_id"));
				values.put("country", city.getString("country"));
				
				if (!metros.contains(city.getString("metro_id"))) {
					resolver.insert(GigbeatContract.FavoriteCities.CONTENT_URI, values);
				}
			}
		} catch (IOException e) {
			Log.w("Gigbeat", "Error restoring city data: "+e.toString());
		} catch (JSONException e) {
			Log.w("Gigbeat", "Error restoring city data: "+e.toString());
		}
	}
	
	/**
	 * Venue columns are read at the positions in VenueQuery, where city is 4 and venue_id is 5,
	 * not in the order the puts appear.
	 */
	public void backupVenuesData(BackupDataOutput out, ParcelFileDescriptor newState) {
		ContentResolver resolver = getContentResolver();
		Cursor cur = resolver.query(GigbeatContract.FavoriteVenues.CONTENT_URI, null, null, null, null);
		if (cur != null) {
			JSONArray venues = new JSONArray();
			while (cur.moveToNext()) {
				try {
					JSONObject venue = new JSONObject();
					venue.put("display_name", cur.getString(VenueQuery.DISPLAY_NAME));
					venue.put("venue_id", cur.getString(VenueQuery.VENUE_ID));
					venue.put("city", cur.getString(VenueQuery.CITY));
					venue.put("latitude", cur.getString(VenueQuery.LATITUDE));
					venue.put("longitude", cur.getString(VenueQuery.LONGITUDE));
					venue.put("metro_id", cur.getString(VenueQuery.METRO_ID));
					
					venues.put(venue);
				} catch (JSONException e) {
					Log.w("Gigbeat", "Error backing up venues: "+e.toString());
				}
			}
			cur.close();
			
			byte[] bytes = venues.toString().getBytes();
			int len = bytes.length;
			try {
				out.writeEntityHeader(VENUES_BACKUP_KEY, len);
				out.writeEntityData(bytes, len);
				
				FileOutputStream outStream = new FileOutputStream(newState.getFileDescriptor());
				DataOutputStream outData = new DataOutputStream(outStream);
				long modified = System.currentTimeMillis();
				outData.writeLong(modified);
			} catch (IOException e) {
				Log.w("Gigbeat", "Error writing to backup agent: "+e.toString());
			}
		}
	}
	
	/**
	 * Deduplicates on venue_id. All six fields use getString, so a venue saved with any null
	 * column ends this restore at that element, keeping the venues inserted before it.
	 */
	public void restoreVenuesData(BackupDataInput in, int size) {
		try {
			byte[] bytes = new byte[size];
			in.readEntityData(bytes, 0, size);
			String data = new String(bytes);
			
			JSONArray venues = new JSONArray(data);
			int numVenues = venues.length();
			
			ContentResolver resolver = getContentResolver();
			Cursor cur = resolver.query(GigbeatContract.FavoriteVenues.CONTENT_URI, null, null, null, null);
			ArrayList<String> venueIds = new ArrayList<String>();
			if (cur != null) {
				while (cur.moveToNext()) {
					venueIds.add(cur.getString(cur.getColumnIndex("venue_id")));
				}
				cur.close();
			}
			
			for (int i = 0; i < numVenues; i++) {
				JSONObject venue = venues.getJSONObject(i);
				ContentValues values = new ContentValues();
				values.put("display_name", venue.getString("display_name"));
				values.put("venue_id", venue.getString("venue_id"));
				values.put("city", venue.getString("city"));
				values.put("latitude", venue.getString("latitude"));
				values.put("longitude", venue.getString("longitude"));
				values.put("metro_id", venue.getString("metro_id"));
				
				if (!venueIds.contains(venue.getString("venue_id"))) {
					resolver.insert(GigbeatContract.FavoriteVenues.CONTENT_URI, values);
				}
			}
			
		} catch (IOException e) {
			Log.w("Gigbeat", "Error restoring the venues: "+e.toString());
		} catch (JSONException e) {
			Log.w("Gigbeat", "Error restoring the venues: "+e.toString());
		}
	}
	
	/**
	 * Cursor positions for event rows queried with a null projection. The numbers are indexes, so
	 * EVENT_TYPE is 3 and EVENT_URI is 4 regardless of declaration order. CHECKIN_DATA is read
	 * only from the check-ins table, and _ID only from favourites.
	 */
	interface EventQuery {
		int _ID = 0;
		int DISPLAY_NAME = 1;
		int EVENT_ID = 2;
		int EVENT_URI = 4;
		int EVENT_TYPE = 3;
		int EVENT_DATE = 5;
		int PERFORMERS = 6;
		int VENUE = 7;
		int CHECKIN_DATA = 8;
	}
	
	/**
	 * Positions for the artists cursor. Artists are matched on songkick_id when restoring, so the
	 * row id is not backed up.
	 */
	interface ArtistQuery {
		int _ID = 0;
		int NAME = 1;
		int ON_TOUR_UNTIL = 2;
		int SONGKICK_ID = 3;
		int THUMBNAIL = 4;
		int SYNC_ACCOUNT = 5;
		int IN_METRO_AREA = 6;
		int IS_RECOMMENDATION = 7;
		int SHOULD_BACKUP = 8;
	}
	
	/**
	 * Positions for the favourite cities cursor; the writer reads indexes 1 to 5.
	 */
	interface CityQuery {
		int _ID = 0;
		int DISPLAY_NAME = 1;
		int LATITUDE = 2;
		int LONGITUDE = 3;
		int METRO_ID = 4;
		int COUNTRY = 5;
	}
	
	/**
	 * Positions for the favourite venues cursor. The values are listed out of order, so check the
	 * number rather than the line when adding a column.
	 */
	interface VenueQuery {
		int _ID = 0;
		int DISPLAY_NAME = 1;
		int VENUE_ID = 5;
		int CITY = 4;
		int LATITUDE = 2;
		int LONGITUDE = 3;
		int METRO_ID = 6;
	}
}
