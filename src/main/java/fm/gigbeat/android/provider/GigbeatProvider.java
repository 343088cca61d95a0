/*
 * Exposes the gigbeat tables to other components as a ContentProvider under the AUTHORITY name,
 * backed by one GigbeatDatabase helper made in onCreate. Every call first maps its URI to an int
 * code with the shared static UriMatcher; query, update and delete turn that code into a
 * SelectionBuilder naming a table and, for item URIs, a key filter, then add the caller's
 * selection. insert instead switches on the code itself and accepts only collection URIs. Each
 * write notifies content observers, and any URI the matcher does not know ends in
 * UnsupportedOperationException.
 */
package fm.gigbeat.android.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import fm.gigbeat.android.util.SelectionBuilder;

public class GigbeatProvider extends ContentProvider {
	
	private GigbeatDatabase mDatabase;
	/**
	 * Built while the class initialises; AUTHORITY is a compile-time constant, so it already holds
	 * its value here though it is declared below.
	 */
	private static UriMatcher sUriMatcher = buildUriMatcher();
	
	// Authorities 
	public static final String AUTHORITY = "fm.gigbeat.android";
	
	// Constants for UrlMather int
	private static final int ARTISTS = 1;
	/**
	 * Matcher codes; each must differ from the others and from UriMatcher.NO_MATCH (-1), since
	 * getType, insert and buildSimpleSelection switch on them.
	 */
	private static final int ARTISTS_ID = 2;
	private static final int EVENTS = 3;
	private static final int EVENTS_ID = 4;
	private static final int FAVORITES = 5;
	private static final int FAVORITES_ID = 6;
	private static final int IMAGE_CACHE = 7;
	private static final int IMAGE_CACHE_ID = 8;
	private static final int LOCATIONS = 9;
	private static final int LOCATIONS_ID = 10;
	private static final int VENUES = 11;
	private static final int CITIES = 12;
	private static final int FAV_EVENTS = 13;
	private static final int EVENT_CHECKINS = 14;
	
	// Build URI Matcher to detect URI loaded
	private static UriMatcher buildUriMatcher() {
		
		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		final String authority = GigbeatProvider.AUTHORITY;
		
		matcher.addURI(authority, "artists", ARTISTS); 
		// The * wildcard matches any single path segment, so "artists/42" yields ARTISTS_ID while
		// "artists/42/x" matches nothing.
		matcher.addURI(authority, "artists/*", ARTISTS_ID); 
		matcher.addURI(authority, "events", EVENTS);		
		matcher.addURI(authority, "events/*", EVENTS_ID);
		matcher.addURI(authority, "favorites", FAVORITES);
		matcher.addURI(authority, "favorites/*", FAVORITES_ID);
		matcher.addURI(authority, "images", IMAGE_CACHE);
		matcher.addURI(authority, "images/*", IMAGE_CACHE_ID);
		matcher.addURI(authority, "locations", LOCATIONS);
		matcher.addURI(authority, "locations/*", LOCATIONS_ID);
		// venues, cities, favevents and checkins have no item form, so a path such as "venues/3"
		// gets NO_MATCH and every method below throws for it.
		matcher.addURI(authority, "venues", VENUES);
		matcher.addURI(authority, "cities", CITIES);		
		matcher.addURI(authority, "favevents", FAV_EVENTS);
		matcher.addURI(authority, "checkins", EVENT_CHECKINS);
		
		return matcher;
		
	}
	
	@Override
	public boolean onCreate() {
		// Only builds the helper; the database file is opened, and created or upgraded, on the
		// first read or write below.
		mDatabase = new GigbeatDatabase(getContext());
		return true;
	}
	
	@Override
	public String getType(Uri uri) {
		final int match = sUriMatcher.match(uri); // Match the URI
		// dir types describe collection URIs and item types describe one-row URIs; the four
		// collections without an item path have only a dir type.
		String s = "";
		
		switch (match) {
			case ARTISTS:
				s = "vnd.android.cursor.dir/vnd.gigbeat.artists";
				break;
			case ARTISTS_ID:
				s = "vnd.android.cursor.item/vnd.gigbeat.artists";
				break;
			case EVENTS:
				s = "vnd.android.cursor.dir/vnd.gigbeat.event";
				break;
			case EVENTS_ID:
				s = "vnd.android.cursor.item/vnd.gigbeat.event";
				break;
			case FAVORITES:
				s = "vnd.android.cursor.dir/vnd.gigbeat.favorite";
				break;
			case FAVORITES_ID:
				s = "vnd.android.cursor.item/vnd.gigbeat.favorite";
				break;
			case IMAGE_CACHE:
				s = "vnd.android.cursor.dir/vnd.gigbeat.imagecache";
				break;
			case IMAGE_CACHE_ID:
				s = "vnd.android.cursor.item/vnd.gigbeat.imagecache";
				break;
			case LOCATIONS:
				s = "vnd.android.cursor.dir/vnd.gigbeat.locations";
				break;
			case LOCATIONS_ID:
				s = "vnd.android.cursor.item/vnd.gigbeat.locations";
				break;
            case VENUES:
                s = "vnd.android.cursor.dir/vnd.gigbeat.venues";
                break;
            case CITIES:
                s = "vnd.android.cursor.dir/vnd.gigbeat.cities";
                break;
			case FAV_EVENTS:
				s = "vnd.android.cursor.dir/vnd.gigbeat.favevents";
				break;
			case EVENT_CHECKINS:
				s = "vnd.android.cursor.dir/vnd.gigbeat.checkins";
				break;
			default:
				throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		
		return s;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Unknown URIs throw from buildSimpleSelection before anything is read; the caller's
		// selection and sortOrder are passed through alongside the URI's own filter.
		final SQLiteDatabase db = mDatabase.getReadableDatabase();
		final int match = sUriMatcher.match(uri);
		final SelectionBuilder builder = buildSimpleSelection(uri, match);
		return builder.where(selection, selectionArgs).query(db, projection, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final SQLiteDatabase db = mDatabase.getWritableDatabase();
		final int match = sUriMatcher.match(uri);
		
		switch (match) {
			case ARTISTS: {
				// insertOrThrow raises SQLException on failure instead of returning -1, so the
				// returned URI always carries a real row id; a new artist with _id 7 comes back as
				// the contract URI built from "7".
				long id = db.insertOrThrow(GigbeatDatabase.Tables.ARTISTS, null, values);
				getContext().getContentResolver().notifyChange(uri, null);
				return GigbeatContract.Artists.buildUri(String.valueOf(id));
			}
			case EVENTS: {
				long id = db.insertOrThrow(GigbeatDatabase.Tables.EVENTS, null, values);
				getContext().getContentResolver().notifyChange(uri, null);
				return GigbeatContract.Events.buildUri(String.valueOf(id));
			}
			case FAVORITES: {
				long id = db.insertOrThrow(GigbeatDatabase.Tables.FAVORITES, null, values);
				getContext().getContentResolver().notifyChange(uri, null);
				return GigbeatContract.Favorites.buildUri(String.valueOf(id));
			}
			case IMAGE_CACHE: {
				long id = db.insertOrThrow(GigbeatDatabase.Tables.IMAGE_CACHE, null, values);
				getContext().getContentResolver().notifyChange(uri, null);
				return GigbeatContract.ImageCache.buildUri(String.valueOf(id));
			}
			case LOCATIONS: {
				long id = db.insertOrThrow(GigbeatDatabase.Tables.LOCATION_CACHE, null, values);
				getContext().getContentResolver().notifyChange(uri, null);
				return GigbeatContract.LocationCache.buildUri(String.valueOf(id));
			}
            case VENUES: {
                long id = db.insertOrThrow(GigbeatDatabase.Tables.FAV_VENUES, null, values);
                // Unlike the cases above, these four notify the contract's collection CONTENT_URI
                // rather than the URI passed in.
                getContext().getContentResolver().notifyChange(GigbeatContract.FavoriteVenues.CONTENT_URI, null);
                return GigbeatContract.FavoriteVenues.buildUri(String.valueOf(id));
            }
            case CITIES: {
                long id = db.insertOrThrow(GigbeatDatabase.Tables.FAV_CITIES, null, values);
                getContext().getContentResolver().notifyChange(GigbeatContract.FavoriteCities.CONTENT_URI, null);
                return GigbeatContract.FavoriteCities.buildUri(String.valueOf(id));
            }
			case FAV_EVENTS: {
				long id = db.insertOrThrow(GigbeatDatabase.Tables.FAV_EVENTS, null, values);
				getContext().getContentResolver().notifyChange(GigbeatContract.FavoriteEvents.CONTENT_URI, null);
				return GigbeatContract.FavoriteEvents.buildUri(String.valueOf(id));
			}
			case EVENT_CHECKINS: {
				long id = db.insertOrThrow(GigbeatDatabase.Tables.CHECKINS, null, values);
				getContext().getContentResolver().notifyChange(GigbeatContract.EventCheckins.CONTENT_URI, null);
				return GigbeatContract.EventCheckins.buildUri(String.valueOf(id));
			}
			default: {
				// Item URIs such as "artists/7" also land here, since rows are inserted only
				// through collection URIs.
				throw new UnsupportedOperationException("Unknown uri: " + uri);
			}
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		final SQLiteDatabase db = mDatabase.getWritableDatabase();
		final int match = sUriMatcher.match(uri);
		final SelectionBuilder builder = buildSimpleSelection(uri, match);
		// Observers are notified even when no row changed, that is when count is 0.
		int count = builder.where(selection, selectionArgs).update(db, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final SQLiteDatabase db = mDatabase.getWritableDatabase();
		final int match = sUriMatcher.match(uri);
		final SelectionBuilder builder = buildSimpleSelection(uri, match);
		// As in query and update, the caller's selection is added to the URI's row filter.
		int count = db.delete(builder.getTable(), builder.where(selection, selectionArgs).getSelection(), builder.getSelectionArgs());
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
	
	/**
	 * Maps a matcher code to a table and, for item codes, a key filter that query, update and
	 * delete extend with the caller's selection. Item keys differ by table: artists and events
	 * filter on _id, favorites on songkick_id, images on cache_id and locations on metro_area.
	 */
	private SelectionBuilder buildSimpleSelection(Uri uri, int match) {
		
		SelectionBuilder builder = new SelectionBuilder();
		String id = null;
		
		switch (match) {
			case ARTISTS: {
				return builder.table(GigbeatDatabase.Tables.ARTISTS);
			}
			case ARTISTS_ID: {
				id = GigbeatContract.Artists.getId(uri);
				return builder.table(GigbeatDatabase.Tables.ARTISTS).where("_id=?", id);
			}
			case EVENTS: {
				return builder.table(GigbeatDatabase.Tables.EVENTS);
			}
			case EVENTS_ID: {
				id = GigbeatContract.Events.getId(uri);
				return builder.table(GigbeatDatabase.Tables.EVENTS).where("_id=?", id);
			}
			case FAVORITES: {
				return builder.table(GigbeatDatabase.Tables.FAVORITES);
			}
			case FAVORITES_ID: {
				// The last segment is used as it stands rather than through the contract, so
				// "favorites/1234" selects rows whose songkick_id is "1234".
				id = uri.getLastPathSegment();
				return builder.table(GigbeatDatabase.Tables.FAVORITES).where("songkick_id=?", id);
			}
			case IMAGE_CACHE: {
				return builder.table(GigbeatDatabase.Tables.IMAGE_CACHE);
			}
			case IMAGE_CACHE_ID: {
				id = GigbeatContract.ImageCache.getId(uri);
				return builder.table(GigbeatDatabase.Tables.IMAGE_CACHE).where("cache_id=?", id);
			}
			case LOCATIONS: {
				return builder.table(GigbeatDatabase.Tables.LOCATION_CACHE);
			}
			case LOCATIONS_ID: {
				id = GigbeatContract.LocationCache.getId(uri);
				// "locations/5" selects the cached rows whose metro_area equals 5, not the row
				// with _id 5.
				return builder.table(GigbeatDatabase.Tables.LOCATION_CACHE).where("metro_area=?", id);
			}
            case VENUES: {
                return builder.table(GigbeatDatabase.Tables.FAV_VENUES);
            }
            case CITIES: {
                return builder.table(GigbeatDatabase.Tables.FAV_CITIES);
            }
			case FAV_EVENTS: {
				return builder.table(GigbeatDatabase.Tables.FAV_EVENTS);
			}
			case EVENT_CHECKINS: {
				return builder.table(GigbeatDatabase.Tables.CHECKINS);
			}
			default: {
				throw new UnsupportedOperationException("Unknown uri: " + uri);
			}
		}
	}

}
