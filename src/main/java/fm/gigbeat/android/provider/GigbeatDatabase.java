/*
 * Creates and migrates the app's SQLite schema of nine tables through SQLiteOpenHelper, which
 * compares the stored version of the file named by DB_NAME with DB_VERSION. A missing database
 * gets onCreate, which runs every CREATE string, while an older one gets onUpgrade, which replays
 * the migration steps from the stored version onward. The CREATE strings always describe the
 * newest schema and are shared by both paths, so upgrade steps are guarded to avoid altering a
 * table that was freshly built earlier in the same upgrade.
 */
package fm.gigbeat.android.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GigbeatDatabase extends SQLiteOpenHelper {
	
	// Database
	private static final String DB_NAME = "gigbeat.db";
	/**
	 * Raising this makes the helper call onUpgrade with the stored version; each schema change
	 * needs both the column in the matching CREATE string and a new final case in onUpgrade, so
	 * fresh installs and upgraded ones end with the same columns.
	 */
	private static final int DB_VERSION = 26;
	
	// Tables
	interface Tables {
		String ARTISTS = "artists";
		String EVENTS = "events";
		String FAVORITES = "favorites";
		String IMAGE_CACHE = "image_cache";
		String LOCATION_CACHE = "location_cache";
		String FAV_CITIES = "fav_cities";
		String FAV_VENUES = "fav_venues";
		String FAV_EVENTS = "fav_events";
		String CHECKINS = "checkins";
	}
	
	// SQL Statements
	private static final String SQL_ARTISTS = "CREATE TABLE " + Tables.ARTISTS + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "name TEXT NOT NULL,"
			+ "on_tour_until INTEGER,"
			+ "songkick_id INTEGER,"
			+ "thumbnail TEXT,"
			+ "sync_account INTEGER DEFAULT 0,"
			+ "in_metro_area INTEGER DEFAULT 0,"
			+ "is_recommendation INTEGER DEFAULT 0,"
			+ "should_backup INTEGER DEFAULT 0,"
			+ "recently_added INTEGER DEFAULT 0,"
			+ "is_gigbeat INTEGER DEFAULT 0,"
			+ "photo_one TEXT,"
			+ "photo_two TEXT);";
	private static final String SQL_EVENTS = "CREATE TABLE " + Tables.EVENTS + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "songkick_id TEXT,"
			+ "artist_id INTEGER,"
			+ "uri TEXT,"
			+ "name TEXT,"
			+ "venue_name TEXT,"
			+ "type INTEGER,"
			+ "lat TEXT,"
			+ "lng TEXT,"
			+ "city TEXT,"
			+ "event_date INTEGER,"
			+ "event_time INTEGER,"
			+ "performers TEXT,"
			+ "metro_id TEXT DEFAULT '0',"
			+ "in_metro_area INTEGER DEFAULT 0,"
			+ "is_favorite INTEGER DEFAULT 0,"
			+ "did_notify INTEGER DEFAULT 0,"
			+ "is_checked_in INTEGER DEFAULT 0);";
	private static final String SQL_FAVORITES = "CREATE TABLE " + Tables.FAVORITES + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "uri TEXT,"
			+ "name TEXT,"
			+ "lat TEXT,"
			+ "lng TEXT,"
			+ "venue_name TEXT,"
			+ "type INTEGER,"
			+ "city TEXT,"
			+ "event_date INTEGER,"
			+ "event_time INTEGER,"
			+ "performers TEXT,"
			+ "songkick_id TEXT,"
			+ "did_notify INTEGER DEFAULT '0',"
			+ "checked_in INTEGER DEFAULT '0');";
	private static final String SQL_IMAGE_CACHE = "CREATE TABLE " + Tables.IMAGE_CACHE + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "cache_id TEXT,"
			+ "cache_uri TEXT,"
			+ "full_uri TEXT);";
	private static final String SQL_LOCATION_CACHE = "CREATE TABLE " + Tables.LOCATION_CACHE + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "metro_area INTEGER,"
			+ "metro_area_label TEXT,"
			+ "city TEXT,"
			+ "country TEXT,"
			+ "events TEXT,"
			+ "is_favorite INTEGER DEFAULT '0');";
	private static final String SQL_FAV_CITIES = "CREATE TABLE " + Tables.FAV_CITIES + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "display_name TEXT,"
			+ "latitude TEXT,"
			+ "longitude TEXT,"
			+ "metro_id TEXT,"
			+ "country TEXT);";
	private static final String SQL_FAV_VENUES = "CREATE TABLE " + Tables.FAV_VENUES + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "display_name TEXT,"
			+ "latitude TEXT,"
			+ "longitude TEXT,"
			+ "city TEXT,"
			+ "venue_id TEXT,"
	        + "metro_id TEXT);"  ;
	private static final String SQL_FAV_EVENTS = "CREATE TABLE " + Tables.FAV_EVENTS + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "display_name TEXT,"
			+ "event_id TEXT,"
			+ "event_type INTEGER,"
			+ "event_uri TEXT,"
			+ "event_date INTEGER,"
			+ "performers TEXT,"
			+ "venue TEXT,"
			+ "did_notify INTEGER DEFAULT 0);";
	private static final String SQL_CHECKINS = "CREATE TABLE " + Tables.CHECKINS + " ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "display_name TEXT,"
			+ "event_id TEXT,"
			+ "event_type INTEGER,"
			+ "event_uri TEXT,"
			+ "event_date INTEGER,"
			+ "performers TEXT,"
			+ "venue TEXT,"
			+ "checkin_data TEXT);";
	
	public GigbeatDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		// A new install gets the full current schema here and never passes through onUpgrade; no
		// table references another, so the order of these statements does not matter.
		db.execSQL(SQL_ARTISTS);
		db.execSQL(SQL_EVENTS);
		db.execSQL(SQL_FAVORITES);
		db.execSQL(SQL_IMAGE_CACHE);
		db.execSQL(SQL_LOCATION_CACHE);
		db.execSQL(SQL_FAV_CITIES);
		db.execSQL(SQL_FAV_VENUES);
		db.execSQL(SQL_FAV_EVENTS);
		db.execSQL(SQL_CHECKINS);
	}
	
	/**
	 * Reached with oldVer from 1 to 25, and SQLiteOpenHelper runs it in a transaction, so a
	 * throwing statement leaves the stored version unchanged. Example: oldVer 21 enters at case 21
	 * and adds recently_added, then did_notify to fav_events since 21 > 20, full_uri since 21 > 6,
	 * then is_gigbeat, photo_one and photo_two.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		
		// Each case falls through so every later upgrade step is applied too
		switch(oldVer) {
			case 1:
				// For oldVer 1 the events table is made here and then dropped and rebuilt at cases
				// 2, 4 and 5, so no events rows survive an upgrade from version 5 or below.
				db.execSQL(SQL_EVENTS);
			case 2:
				db.execSQL("DROP TABLE " + Tables.EVENTS);
				db.execSQL(SQL_EVENTS);
			case 3:
				db.execSQL(SQL_FAVORITES);
			case 4:
				db.execSQL("DROP TABLE " + Tables.EVENTS);
				db.execSQL(SQL_EVENTS);
			case 5:
				db.execSQL("DROP TABLE " + Tables.EVENTS);
				db.execSQL(SQL_EVENTS);
			case 6:
				db.execSQL(SQL_IMAGE_CACHE);
			case 7:
				db.execSQL(SQL_LOCATION_CACHE);
			case 8:
				// Dropping discards every cached location row; the rebuilt table takes its columns
				// from the current SQL_LOCATION_CACHE and no later step alters it.
				db.execSQL("DROP TABLE " + Tables.LOCATION_CACHE);
				db.execSQL(SQL_LOCATION_CACHE);
			case 9:
				// An ALTER for a column that already exists makes SQLite throw, and a table that an
				// earlier step of this upgrade created already holds every current column, so each
				// ALTER runs only when the stored version had that table before.
				if (oldVer > 3) db.execSQL("ALTER TABLE " + Tables.FAVORITES + " ADD COLUMN did_notify INTEGER DEFAULT 0");
			case 10:
				// The artists table is neither created nor rebuilt in this switch, so its ALTERs
				// carry no version guard and run for every stored version up to their case.
				db.execSQL("ALTER TABLE " + Tables.ARTISTS + " ADD COLUMN sync_account INTEGER DEFAULT 0");
			case 11:
				// Guarded by oldVer > 5 because case 5 rebuilds events with every current column
				// for any older version; for example oldVer 5 skips this ALTER, which would
				// otherwise throw a duplicate column error.
				if (oldVer > 5) db.execSQL("ALTER TABLE " + Tables.EVENTS + " ADD COLUMN metro_id TEXT DEFAULT '0'");
			case 12:
				if (oldVer > 5) db.execSQL("ALTER TABLE " + Tables.EVENTS + " ADD COLUMN in_metro_area INTEGER DEFAULT 0");
			case 13:
				db.execSQL("ALTER TABLE " + Tables.ARTISTS + " ADD COLUMN in_metro_area INTEGER DEFAULT 0");
			case 14:
				if (oldVer > 5) db.execSQL("ALTER TABLE " + Tables.EVENTS + " ADD COLUMN is_favorite INTEGER DEFAULT 0");
			case 15:
				db.execSQL("ALTER TABLE " + Tables.ARTISTS + " ADD COLUMN is_recommendation INTEGER DEFAULT 0");
			case 16:
				if (oldVer > 5) db.execSQL("ALTER TABLE " + Tables.EVENTS + " ADD COLUMN did_notify INTEGER DEFAULT 0");
			case 17:
				db.execSQL("ALTER TABLE " + Tables.ARTISTS + " ADD COLUMN should_backup INTEGER DEFAULT 0");
			case 18:
                // Both tables come straight from the current CREATE strings and no later step
                // alters them, so they need no guard.
                db.execSQL(SQL_FAV_CITIES);
                db.execSQL(SQL_FAV_VENUES);
			case 19:
				if (oldVer > 5) db.execSQL("ALTER TABLE " + Tables.EVENTS + " ADD COLUMN is_checked_in INTEGER DEFAULT 0");
			case 20:
				// Created with did_notify already present, so the ALTER at case 22 runs only for a
				// stored fav_events table.
				db.execSQL(SQL_FAV_EVENTS);
                db.execSQL(SQL_CHECKINS);
			case 21:
				db.execSQL("ALTER TABLE " + Tables.ARTISTS + " ADD COLUMN recently_added INTEGER DEFAULT 0");
			case 22:
				if (oldVer > 20) db.execSQL("ALTER TABLE " + Tables.FAV_EVENTS + " ADD COLUMN did_notify INTEGER DEFAULT 0");
			case 23:
				// image_cache is created at case 6 with full_uri already present, so only stored
				// versions above 6 still lack it.
				if (oldVer > 6) db.execSQL("ALTER TABLE " + Tables.IMAGE_CACHE + " ADD COLUMN full_uri TEXT");
			case 24:
				db.execSQL("ALTER TABLE " + Tables.ARTISTS + " ADD COLUMN is_gigbeat INTEGER DEFAULT 0");
			case 25:
				db.execSQL("ALTER TABLE " + Tables.ARTISTS + " ADD COLUMN photo_one TEXT");
				db.execSQL("ALTER TABLE " + Tables.ARTISTS + " ADD COLUMN photo_two TEXT");
		}
		
	}
	
}
