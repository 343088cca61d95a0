package fm.gigbeat.android.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class GigbeatContract
{
    /**
     * 
     * Content provider constants.
     * 
     */
    private static final Uri BASE_CONTENT_URI       = Uri.parse("content://fm.gigbeat.android");
    
    /**
     * Each path is the first segment after the authority, and getId() reads the id from the
     * segment that follows it.
     */
    private static final String PATH_FAVORITES      = "favorites";
    private static final String PATH_ARTISTS        = "artists";
    private static final String PATH_EVENTS         = "events";
    private static final String PATH_CHECKINS       = "checkins";
    private static final String PATH_FAV_EVENTS     = "favevents";
    private static final String PATH_FAV_VENUES     = "venues";
    private static final String PATH_FAV_CITIES     = "cities";
    private static final String PATH_LOCATIONS      = "locations";
    private static final String PATH_IMAGE_CACHE    = "images";
    
    /**
     * Artist table columns, shared through Artists.
     */
    interface ArtistColumns
    {
        /** Artist's full name */
        public static final String NAME = "name";
        
        /** Ascii thumbnail art for backups */
        public static final String THUMBNAIL = "thumbnail";
        
        /** First photo URL */
        public static final String PHOTO_ONE = "photo_one";
        
        /** Second photo URL */
        public static final String PHOTO_TWO = "photo_two";
        
        /** Songkick ID (Unique) */
        public static final String SONGKICK_ID = "songkick_id";
        
        /** Incicates whether this artist is in the current metro area */
        public static final String IN_METRO_AREA = "in_metro_area";
        
        /** Indicates whether or not this artist should be backed up */
        public static final String SHOULD_BACKUP = "should_backup";
        
        /** Indicates whether or not this artist should show up in a RHS listener's tour list */
        public static final String ON_TOUR_UNTIL = "on_tour_until";
        
        /** Used to keep track of whether or not we have an image URI for a given artist */
        public static final String IS_GIGBEAT = "is_gigbeat";
        
        /** Indicates whether or not this artist is the result of a recommendation request */
        public static final String IS_RECOMMENDATION = "is_recommendation";
        
        /** Indicates whether or not this artist is newly added via backup restore */
        public static final String RECENTLY_ADDED = "recently_added";
        
        /** Indicates which sync account should handle syncing this artist */
        public static final String SYNC_ACCOUNT = "sync_account";
    }
    
    /**
     * Event table columns; TYPE takes a value from EventTypes.
     */
    interface EventColumns
    {
        /** Event type (FESTIVAL = 2; TYPE_CONCERT = 1) */
        public static final String TYPE = "type";
        
        /** Event description */
        public static final String NAME = "name";
        
        /** Event date */
        public static final String EVENT_DATE = "event_date";
        
        /** Event time - must be "displayable" for UI from Songkick: 8:00pm or 8:00 */
        public static final String EVENT_TIME = "event_time";
        
        /** Indicates whether an upcoming event alert should be triggered */
        public static final String DID_NOTIFY = "did_notify";
         
        /** Indicates whether an event is part of the favorites list */
        public static final String IS_FAVORITE = "is_favorite";
        
        /** Indicates whether an event has been checked into */
        public static final String IS_CHECKED_IN = "is_checked_in";
        
        /** The performers at the event, delimited by "|" */
        public static final String PERFORMERS = "performers";
        
        /** Is this event in the current metro area */
        public static final String IN_METRO_AREA = "in_metro_area";
        
        /** City where event is occuring */
        public static final String CITY = "city";
        
        /** Event latitude  */
        public static final String LAT = "lat";
        
        /** Event longitude */
        public static final String LNG = "lng";
        
        /** Event venue - name */
        public static final String VENUE_NAME = "venue_name";
        
        /** Event URI - on songkick */
        public static final String URI = "uri";
        
        /** Songkick ID of the event */
        public static final String SONGKICK_ID = "songkick_id";
        
        /** The grouping ID (client side only) of a given artist */
        public static final String ARTIST_ID = "artist_id";
        
        /** Metro ID */
        public static final String METRO_ID = "metro_id";
    }
    
    /**
     * Favorites table columns, similar to EventColumns but without the metro, favorite and artist
     * fields.
     */
    interface FavoriteColumns
    {
        /** Event type (FESTIVAL = 2; TYPE_CONCERT = 1) */
        public static final String TYPE = "type";
        
        /** Event description */
        public static final String NAME = "name";
        
        /** Event date */
        public static final String EVENT_DATE = "event_date";
        
        /** Event time - must be "displayable" for UI from Songkick: 8:00pm or 8:00 */
        public static final String EVENT_TIME = "event_time";
        
        /** Indicates whether an upcoming event alert has been triggered */
        public static final String DID_NOTIFY = "did_notify";
        
        /** Indicates whether the event has been checked into or not */
        public static final String CHECKED_IN = "checked_in";
        
        /** The performers at the event, delimited by "|" */
        public static final String PERFORMERS = "performers";
        
        /** City where event is occuring */
        public static final String CITY = "city";
        
        /** Event latitude  */
        public static final String LAT = "lat";
        
        /** Event longitude */
        public static final String LNG = "lng";
        
        /** Event venue - name */
        public static final String VENUE_NAME = "venue_name";
        
        /** Event URI - on songkick */
        public static final String URI = "uri";
        
        /** Songkick ID of the event */
        public static final String SONGKICK_ID = "songkick_id";
    }
    
    /**
     * Image cache columns; their names are prefixed, unlike the other tables.
     */
    interface ImageCacheColumns
    {
        public static final String ID = "cache_id";
        public static final String URI = "cache_uri";
        public static final String FULL_URI = "full_uri";
    }
    
    interface LocationCacheColumns
    {
        /** City name */
        public static final String CITY = "city";
        
        /** Country name */
        public static final String COUNTRY = "country";
        
        /** Metro area name (New York City) */
        public static final String METRO_AREA = "metro_area";
        
        /** Upcoming events in the area */
        public static final String EVENTS = "events";
        
        /** Metro area label (New York City, NY) */
        public static final String METRO_AREA_LABEL = "metro_area_label";
        
        /** Whether or not the location is in the favorites cache */
        public static final String IS_FAVORITE = "is_favorite";
    }
    
    interface FavoriteCitiesColumns
    {
        /** City name */
        public static final String DISPLAY_NAME = "display_name";
        
        /** Country name */
        public static final String COUNTRY = "country";
        
        /** Metro ID */
        public static final String METRO_ID = "metro_id";
        
        /** Latitude */
        public static final String LATITUDE = "latitude";
        
        /** Longitude */
        public static final String LONGITUDE = "longitude";
    }
    
    interface FavoriteVenuesColumns
    {
        /** Venue display name */
        public static final String DISPLAY_NAME = "display_name";
        
        /** The name of the city where this venue resides */
        public static final String CITY = "city";
        
        /** Venue ID */
        public static final String VENUE_ID = "venue_id";
        
        /** Metro ID assocaited with this venue (via "Songkick Metro Area at.. )" */
        public static final String METRO_ID = "metro_id";
        
        /** Location latitude */
        public static final String LATITUDE = "latitude";
        
        /** Location longitude */
        public static final String LONGITUDE = "longitude";
    }
    
    /**
     * Favorite events table columns; the widget observer watches this table.
     */
    interface FavoriteEventsColumns
    {
        /** Event type */
        public static final String EVENT_TYPE = "event_type";
        
        /** Artist/festival name */
        public static final String DISPLAY_NAME = "display_name";
        
        /** MM/DD/YYYY */
        public static final String EVENT_DATE = "event_date";
        
        /** Indicates whether an upcoming event alert has been triggered */
        public static final String DID_NOTIFY = "did_notify";
        
        /** Performers at event */
        public static final String PERFORMERS = "performers";
        
        /** Event venue name */
        public static final String VENUE = "venue";
        
        /** Songkick ID of event */
        public static final String EVENT_ID = "event_id";
        
        /** Songkick URI of event */
        public static final String EVENT_URI = "event_uri";
    }
    
    /**
     * Event type codes stored in the TYPE and EVENT_TYPE columns.
     */
    interface EventTypes
    {
        /** Single artist concert */
        int TYPE_CONCERT = 1;
        
        /** Multiple artist festival */
        int TYPE_FESTIVAL = 2;
    }
    
    interface EventCheckinColumns
    {
        /** Performers for this event */
        public static final String PERFORMERS = "performers";
        
        /** MM-DD-YYYY */
        public static final String EVENT_DATE = "event_date";
        
        /** Venue */
        public static final String VENUE = "venue";
        
        /** Type */
        public static final String EVENT_TYPE = "event_type";
        
        /** Songkick ID of event */
        public static final String EVENT_ID = "event_id";
        
        /** URI of event */
        public static final String EVENT_URI = "event_uri";
        
        /** JSON data returned from the Songkick POST method */
        public static final String CHECKIN_DATA = "checkin_data";
        
        /** Display name (artist or festival) */
        public static final String DISPLAY_NAME = "display_name";
    }
    
    /**
     * Artist table contract.
     */
    public static class Artists implements BaseColumns, ArtistColumns
    {
        /** Sync account type constants */
        public static final int TYPE_ACCOUNT_SONGKICK = 1;
        /**
         * Stored in the SYNC_ACCOUNT column.
         */
        public static final int TYPE_ACCOUNT_LASTFM = 2;
        
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_ARTISTS).build();

        /**
         * Directory MIME type for cursors over many rows; CONTENT_ITEM_TYPE is for a single row.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.gigbeat.artists";
        
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.gigbeat.artists";

        public static String getId(Uri uri)
        {
            return uri.getPathSegments().get(1);
        }
        
        public static Uri buildUri(String id)
        {
            return CONTENT_URI.buildUpon().appendPath(id).build();
        }
    }
    
    /**
     * Event table contract
     */
    public static class Events implements BaseColumns, EventColumns, EventTypes
    {
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_EVENTS).build();

        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.gigbeat.event";
        
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.gigbeat.event";
        
        /**
         * Same segment-1 rule as Artists.getId().
         */
        public static String getId(Uri uri)
        {
            return uri.getPathSegments().get(1);
        }
        
        public static Uri buildUri(String id)
        {
            return CONTENT_URI.buildUpon().appendPath(id).build();
        }
    }

    
    /**
     * Favorites bulk table contract
     */
    public static class Favorites implements BaseColumns, FavoriteColumns, EventTypes
    {
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_FAVORITES).build();

        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.gigbeat.favorite";
        
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.gigbeat.favorite";
        
        public static String getId(Uri uri)
        {
            return uri.getPathSegments().get(1);
        }
        
        public static Uri buildUri(String id)
        {
            return CONTENT_URI.buildUpon().appendPath(id).build();
        }
    }
    
    /**
     * Gigbeat image cache table contract.
     */
    public static class ImageCache implements BaseColumns, ImageCacheColumns
    {
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_IMAGE_CACHE).build();

        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.gigbeat.imagecache";
        
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.gigbeat.imagecache";
        
        public static String getId(Uri uri)
        {
            return uri.getPathSegments().get(1);
        }
        
        public static Uri buildUri(String id)
        {
            return CONTENT_URI.buildUpon().appendPath(id).build();
        }
    }
    
    /**
     * Location cache table contract.
     */
    public static class LocationCache implements BaseColumns, LocationCacheColumns
    {
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_LOCATIONS).build();

        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.gigbeat.locations";
        
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.gigbeat.locations";
        
        public static String getId(Uri uri)
        {
            return uri.getPathSegments().get(1);
        }
        
        public static Uri buildUri(String id)
        {
            return CONTENT_URI.buildUpon().appendPath(id).build();
        }
    }
    
    public static class FavoriteCities implements BaseColumns, FavoriteCitiesColumns
    {
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_FAV_CITIES).build();

        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.gigbeat.cities";
        
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.gigbeat.cities";
        
        public static String getId(Uri uri)
        {
            return uri.getPathSegments().get(1);
        }
        
        public static Uri buildUri(String id)
        {
            return CONTENT_URI.buildUpon().appendPath(id).build();
        }
    }
    
    public static class FavoriteVenues implements BaseColumns, FavoriteVenuesColumns
    {
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_FAV_VENUES).build();

        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.gigbeat.venues";
        
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.gigbeat.venues";
        
        public static String getId(Uri uri)
        {
            return uri.getPathSegments().get(1);
        }
        
        public static Uri buildUri(String id)
        {
            return CONTENT_URI.buildUpon().appendPath(id).build();
        }
    }
    
    /**
     * Favorite events table contract.
     */
    public static class FavoriteEvents implements BaseColumns, FavoriteEventsColumns
    {
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_FAV_EVENTS).build();

        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.gigbeat.favevents";
        
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.gigbeat.favevents";
        
        public static String getId(Uri uri)
        {
            return uri.getPathSegments().get(1);
        }
        
        public static Uri buildUri(String id)
        {
            return CONTENT_URI.buildUpon().appendPath(id).build();
        }
    }
    
    public static class EventCheckins implements BaseColumns, EventCheckinColumns
    {
        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_CHECKINS).build();

        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.gigbeat.checkins";
        
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.gigbeat.checkins";
        
        public static String getId(Uri uri)
        {
            return uri.getPathSegments().get(1);
        }
        
        public static Uri buildUri(String id)
        {
            return CONTENT_URI.buildUpon().appendPath(id).build();
        }
    }
}
