/*
 * Keeps a home-screen widget showing one upcoming favorite event at a time, and moves to the next
 * one on request. Each service start and each broadcast from the widget's buttons becomes a
 * message for one background handler thread. That thread queries the favorites provider, builds
 * RemoteViews and pushes them through AppWidgetManager off the main thread, in the order the
 * messages arrive. The loader thread holds the list of favorite row ids, the index of the next one
 * to show, and the last event drawn, which the open action hands to the detail screen. The ids
 * must be loaded by a reload before any event can be shown.
 */
package fm.gigbeat.android.service;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import fm.gigbeat.android.R;
import fm.gigbeat.android.provider.FavListWidgetProvider;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.songkick.Event;
import fm.gigbeat.android.songkick.Venue;
import fm.gigbeat.android.ui.EventDetailActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavWidgetService extends Service {

    /**
     * Bitmap cache directory used when external storage is mounted; thumbnails are looked up here
     * by the headliner name followed by "_0".
     */
    private static final String EXTERNAL_STORAGE_DIR = Environment
            .getExternalStorageDirectory() + "/Android/data/fm.gigbeat.android/cache/";
    /**
     * Broadcast actions the receiver registers in onCreate; NEXT and OPEN are also attached to the
     * widget's buttons in loadNextView, so those strings must match the filter.
     */
    public static final String ACTION_RESOLVER_REFRESH = "fm.gigbeat.android.action.RESOLVER_REFRESH";
    public static final String ACTION_NEXT = "fm.gigbeat.android.action.NEXT";
    public static final String ACTION_OPEN = "fm.gigbeat.android.action.OPEN";
    
    /**
     * Created once in onCreate and quit in onDestroy; mLoaderHandler is bound to its looper, so
     * every message is handled on this one thread.
     */
    private LoaderThread mLoaderThread;
    private Handler mLoaderHandler;
    
    /**
     * Projection and column positions for reading a full favorite event row in loadNextView and
     * setCurrentEvent.
     */
    public interface EventQuery {
        /**
         * The constants below are positions in this array, so reordering or inserting a column
         * means renumbering them to match.
         */
        String[] PROJECTION = { 
                "event_type",
                "display_name",
                "venue",
                "event_id",
                "event_uri",
                "event_date",
                "performers",
        };
        
        int EVENT_TYPE = 0;
        int DISPLAY_NAME = 1;
        int VENUE = 2;
        int EVENT_ID = 3;
        int EVENT_URI = 4;
        int EVENT_DATE = 5;
        int PERFORMERS = 6;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; returning null means clients cannot bind to it.
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction(ACTION_RESOLVER_REFRESH);
        commandFilter.addAction(ACTION_NEXT);
        commandFilter.addAction(ACTION_OPEN);
        // The receiver runs on the main thread and only forwards each action as a message, which
        // keeps provider queries off that thread.
        registerReceiver(mReceiver, commandFilter);
        
        if (mLoaderThread == null) {
            mLoaderThread = new LoaderThread();
            mLoaderThread.start();
        }
        
        // getLooper waits until the started thread has prepared its looper; passing the thread as
        // the callback routes every message to LoaderThread.handleMessage.
        mLoaderHandler = new Handler(mLoaderThread.getLooper(), mLoaderThread);
    }

    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(mReceiver);
            if (mLoaderThread != null) {
                // quit stops the looper, so messages still queued are dropped rather than handled.
                mLoaderThread.quit();
                mLoaderThread = null;            
            }
        } catch (Exception e) {
            Log.w("Gigbeat", "Warning: Error shutting down broadcast receiver: " + e.toString());
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start, including a restart after START_STICKY, reloads the favorite ids; when the
        // index is 0 the widget is redrawn as well.
        mLoaderHandler.sendEmptyMessage(LoaderThread.MSG_RELOAD_DATA);
        return Service.START_STICKY;
    }
    
    /**
     * Actions are checked one by one; a null action or any other action posts nothing.
     */
    protected BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d("Gigbeat", "Received broadcast action: " + action);
            if (action != null) {
                if (action.equals(ACTION_RESOLVER_REFRESH)) {
                    mLoaderHandler.sendEmptyMessage(LoaderThread.MSG_RELOAD_DATA);
                }
                if (action.equals(ACTION_NEXT)) {
                    mLoaderHandler.sendEmptyMessage(LoaderThread.MSG_LOAD_NEXT);
                }
                if (action.equals(ACTION_OPEN)) {
                    mLoaderHandler.sendEmptyMessage(LoaderThread.MSG_OPEN_EVENT);
                }
            }
        }
    };
    
    /**
     * Thread that loads events in background
     */
    class LoaderThread extends HandlerThread implements Handler.Callback {
        
        /**
         * Also used as the thread's name through the constructor.
         */
        private static final String TAG = "fm.gigbeat.android.thread.WIDGET_SERVICE";
        public static final int MSG_LOAD_NEXT = 1;
        public static final int MSG_RELOAD_DATA = 2;
        public static final int MSG_OPEN_EVENT = 3;
        
        /**
         * Provider _id values of upcoming favorites in date order, rebuilt by requeryData; only
         * the loader thread reads or replaces it.
         */
        private ArrayList<String> mEventCollection = new ArrayList<String>();
        /**
         * Index into mEventCollection of the event to show next; requeryData keeps it in range and
         * loadNextView wraps it.
         */
        private int mCurrentIndex = 0;
        /**
         * Last event drawn into the widget; it stays null until a row loads, and while it is null
         * openEvent does nothing.
         */
        private Event mCurrentEvent;
        
        /**
         * Constructor for the LoaderThread to set the name
         */
        public LoaderThread() {
            super(TAG);
        }
        
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_LOAD_NEXT:
                loadNextView();
                break;
            case MSG_RELOAD_DATA:
                requeryData();
                // Index 0 means nothing has been shown yet, the cycle has just wrapped, or
                // requeryData reset it, so the widget is redrawn; otherwise the current card stays
                // until NEXT. With three ids, showing the third wraps the index to 0, so a reload
                // then redraws the first.
                if (mCurrentIndex == 0) {
                    loadNextView();
                }
                break;
            case MSG_OPEN_EVENT:
                openEvent();
                break;
            default:
                // Only the three MSG_ codes are posted by this class; any other code throws on the
                // loader thread.
                throw new IllegalArgumentException("Unknown loader message: " + msg.what);
            }
            return true;
        }
        
        /**
         * Requery the data if we want it to be refreshed
         */
        protected void requeryData() {
            
            // Run a query on the database to get all the favorite events
            String selection = "event_date > ?";
            // The cutoff is one day before now, so a favorite dated up to 24 hours ago is still
            // listed; ascending order makes the cycle run soonest first.
            String sortOrder = "event_date ASC";
            // Only ids are fetched here; each full row is read when it is shown.
            String[] projection = { "_id" };
            
            // Send the query to the content resolver
            Cursor cur = getContentResolver().query(
                    GigbeatContract.FavoriteEvents.CONTENT_URI, 
                    projection, 
                    selection, 
                    new String[] { String.valueOf(
                            (System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS)) }, 
                            sortOrder);
            
            // Make sure cursor is valid
            if (cur != null) {

                // Set up collection of items
                mEventCollection = new ArrayList<String>();
                // The list is replaced only when the query returns a cursor; a null cursor keeps
                // the previous list and index.
                while (cur.moveToNext()) {
                    mEventCollection.add(cur.getString(0));
                }
                
                // Keep the index inside the new collection
                if (mCurrentIndex >= mEventCollection.size()) {
                    // Example: if the next index is 4 of five ids and the favorites shrink to
                    // three, it resets to 0 so the next get() stays in range.
                    mCurrentIndex = 0;
                }
                
                // Clean up
                cur.close();                
            }
        }

        /**
         * Loads data into the view for the next event
         */
        private void loadNextView() {
            
            // Make sure we have some valid data
            if (mEventCollection.size() == 0) return;
            
            // Set the selection string
            String selection = "_id = ?";
                        
            // Query into the database
            Cursor cur = getContentResolver().query(
                    GigbeatContract.FavoriteEvents.CONTENT_URI, 
                    EventQuery.PROJECTION, 
                    selection,
                    new String[] { mEventCollection.get(mCurrentIndex) }, 
                    null);
                        
            // Make sure cursor is valid
            if (cur != null && cur.getCount() != 0) {
                
                // Go to the first item
                cur.moveToNext();                
                
                // Now, pull the data out into the UI
                RemoteViews rv = new RemoteViews(getPackageName(), R.layout.widget_favorites);
                // This shows the event card and hides the empty-state view.
                rv.setViewVisibility(R.id.container, View.VISIBLE);
                rv.setViewVisibility(R.id.empty_view, View.GONE);
                
                // Try to get an event name from the headliner
                String performers = cur.getString(EventQuery.PERFORMERS);
                // artist stays null unless the headliner parses; it is also the file-name stem for
                // the thumbnail lookup below.
                String artist = null;
                if (performers != null) {
                    try {
                        JSONArray performersArray = new JSONArray(performers);
                        // The first performer entry is taken as the headliner; an empty array
                        // throws here and leaves the title unset.
                        JSONObject headliner = performersArray.getJSONObject(0);
                        // Requires an id key: if it is absent this throws and the title is not
                        // set.
                        headliner.getString("id");
                        artist = headliner.getString("display_name");
                        rv.setTextViewText(R.id.title_view, artist);
                    } catch (JSONException e) {
                        Log.w("Gigbeat", "Could not get peformers for event: " + e.toString());                        
                    }
                }
                
                // Try to pop in the city and venue info
                String venue = cur.getString(EventQuery.VENUE);
                if (venue != null) {
                    try {
                        JSONObject venueObject = new JSONObject(venue);
                        String venueName = venueObject.getString("display_name");
                        // A venue named "unknown venue", in any letter case, hides the venue line
                        // instead of printing it.
                        if (!venueName.equalsIgnoreCase("unknown venue")) {
                            rv.setTextViewText(R.id.venue_view, venueName);
                            rv.setViewVisibility(R.id.venue_view, View.VISIBLE);
                        } else {
                            rv.setViewVisibility(R.id.venue_view, View.GONE);
                        }
                        // optString gives an empty string when city is missing, which clears the
                        // city text.
                        String city = venueObject.optString("city");
                        rv.setTextViewText(R.id.city_view, city);
                    } catch (JSONException e) {
                        Log.w("Gigbeat", "Could not get venue for event: " + e.toString());                        
                    }
                }
                
                // Set the date for event rows
                long timestamp = cur.getLong(EventQuery.EVENT_DATE);
                // event_date holds epoch milliseconds, the same unit requeryData compares against
                // currentTimeMillis.
                Date eventDate = new Date(timestamp);
                // Formats with the default locale as an abbreviated month name and a two-digit
                // day.
                SimpleDateFormat format = new SimpleDateFormat("MMM dd");
                rv.setTextViewText(R.id.date_view, format.format(eventDate));

                // Try to load the bitmap
                Bitmap bitmap = null;
                String uri;
                // Only the directory depends on the storage state; the file name, headliner plus
                // "_0", is the same in both places.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    uri = EXTERNAL_STORAGE_DIR + artist + "_" + 0;
                } else {
                    uri = getCacheDir() + artist + "_" + 0;
                }
                // A missing file shows the placeholder drawable, so each redraw replaces the
                // previous event's thumbnail.
                if (new File(uri).exists()) {
                    bitmap = BitmapFactory.decodeFile(uri);          
                    rv.setImageViewBitmap(R.id.thumbnail_view, bitmap);
                } else {
                    rv.setImageViewResource(R.id.thumbnail_view, R.drawable.bg_preview_none);
                }                
                
                // Make sure we can move to the next event
                Intent nextIntent = new Intent();
                nextIntent.setAction(ACTION_NEXT);
                // A click comes back as a broadcast to mReceiver, which posts MSG_LOAD_NEXT to
                // this thread.
                PendingIntent pendingNextIntent = PendingIntent.getBroadcast(FavWidgetService.this, 0, nextIntent, 0);
                rv.setOnClickPendingIntent(R.id.control_next, pendingNextIntent);

                // Set up the broadcast to open the event
                Intent openIntent = new Intent();
                openIntent.setAction(ACTION_OPEN);
                // Opening also goes through the loader thread, so it is queued behind any pending
                // NEXT and reads the mCurrentEvent set below.
                PendingIntent pendingOpenIntent = PendingIntent.getBroadcast(FavWidgetService.this, 0, openIntent, 0);
                rv.setOnClickPendingIntent(R.id.event_container, pendingOpenIntent);
                                
                // Fetch the full details of the current event from the cursor
                setCurrentEvent(cur);
                
                // Clean up the cursor, keep the data if we reload
                cur.close();
                
                // Push the widget update out
                ComponentName thisWidget = new ComponentName(FavWidgetService.this, FavListWidgetProvider.class);
                AppWidgetManager manager = AppWidgetManager.getInstance(FavWidgetService.this);
                // Updating by ComponentName applies the same views to every placed instance of
                // this widget.
                manager.updateAppWidget(thisWidget, rv);
                
                // Move the index up if we can
                if (mCurrentIndex >= mEventCollection.size() - 1) {
                    mCurrentIndex = 0;
                } else {
                    mCurrentIndex++;
                }
            } else {
                // Add an empty view
                loadEmptyView();
            }
                        
        }
        
        /**
         * Loads an empty view because the favorites list has failed to load
         */
        private void loadEmptyView() {
            // Reached when the current id's row is missing or the query returns no cursor; the
            // index is not advanced, so the next attempt asks for the same id.
            RemoteViews rv = new RemoteViews(getPackageName(), R.layout.widget_favorites);
            // Visibility is swapped the opposite way from loadNextView: the card is hidden and the
            // empty-state view is shown.
            rv.setViewVisibility(R.id.container, View.GONE);
            rv.setViewVisibility(R.id.empty_view, View.VISIBLE);
                        
            // Push the widget update out
            ComponentName thisWidget = new ComponentName(FavWidgetService.this, FavListWidgetProvider.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(FavWidgetService.this);
            manager.updateAppWidget(thisWidget, rv);    
        }
        
        /**
         * Puts the cursor data into an event object to be used later (for sending data on open)
         * @param cur
         */
        private void setCurrentEvent(Cursor cur) {
            // A new Event replaces the old one before parsing, so a failed venue or performer
            // parse leaves those fields unset rather than carrying over the previous event's
            // values.
            mCurrentEvent = new Event();
            
            // Set the display name
            mCurrentEvent.setDisplayName(cur.getString(EventQuery.DISPLAY_NAME));
            // Reads the row loadNextView is positioned on, so this must run before that cursor is
            // closed.
            mCurrentEvent.setDate(new Date(cur.getLong(EventQuery.EVENT_DATE)));
            mCurrentEvent.setId(cur.getString(EventQuery.EVENT_ID));
            mCurrentEvent.setUri(cur.getString(EventQuery.EVENT_URI));
            mCurrentEvent.setType(cur.getInt(EventQuery.EVENT_TYPE));
            
            // Try to pull venue info
            try {
                // A null venue column is read as "null", which makes the JSONObject constructor
                // throw a JSONException and leaves the event without a venue.
                JSONObject o = new JSONObject(String.valueOf(cur.getString(EventQuery.VENUE)));
                
                // Create the venue object
                Venue venue = new Venue();
                venue.setDisplayName(o.getString("display_name"));
                // Optional keys are read with a null default or checked with has(), so
                // display_name is the only key that can drop the whole venue.
                venue.setCity(o.optString("city", null));
                if (o.has("country")) {
                    venue.setCountry(o.getString("country"));
                }
                venue.setLatitude(o.optString("lat", null));
                venue.setLongitude(o.optString("lng", null));
                if (o.has("venue_id")) {
                    venue.setVenueId(o.getString("venue_id"));
                }
                venue.setMetroId(o.optString("metro_id", null));
                
                // Set the venue
                mCurrentEvent.setVenue(venue);
                
            } catch (JSONException e) {
                Log.e("Gigbeat", "Error building venue object for event: " + e.toString());
            }
            
            // Try to pull artist info
            try {
                // Likewise a null performers column leaves the event without performers.
                JSONArray arr = new JSONArray(String.valueOf(cur.getString(EventQuery.PERFORMERS)));
                // Artists fill a fixed-size array; any entry that is not an object or lacks
                // display_name or id throws, and the event then gets no performers at all.
                final int length = arr.length();
                Artist[] artists = new Artist[length];
                
                // Parse the performers
                JSONObject o;
                for (int i = 0; i < length; i++) {
                    o = arr.getJSONObject(i);
                    
                    Artist artist = new Artist();
                    artist.setDisplayName(o.getString("display_name"));
                    artist.setId(o.getString("id"));
                    if (o.has("avatar_url")) {
                        artist.setAvatarUrl(o.getString("avatar_url"));
                    }
                    if (o.has("on_tour")) {
                        // on_tour is read as epoch milliseconds.
                        artist.setOnTourUntil(new Date(o.getLong("on_tour")));
                    }
                    if (o.has("billing_index")) {
                        artist.setBillingIndex(o.getInt("billing_index"));
                    }
                    artists[i] = artist;
                }
                mCurrentEvent.setPerformers(artists);
                
            } catch (JSONException e) {
                Log.e("Gigbeat", "Error building artist object for event: " + e.toString());
            }
        }
        
        /**
         * Opens the current event if one is loaded
         */
        private void openEvent() {
            if (mCurrentEvent != null) {
                Intent intent = new Intent(FavWidgetService.this, EventDetailActivity.class);
                // Hands over the event last drawn by loadNextView.
                intent.putExtra("event", mCurrentEvent);
                // NEW_TASK is required because a service context has no task to start the activity
                // in.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }
    
}
