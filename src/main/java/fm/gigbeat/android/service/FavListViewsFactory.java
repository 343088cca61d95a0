/*
 * Supplies the rows of the favorites home-screen widget list from favorite events whose date is no
 * more than a day in the past. onDataSetChanged queries FavoriteEvents, rebuilds mEvents from the
 * venue and performers JSON columns and keeps the cursor open. getCount reads that cursor and
 * getViewAt reads mEvents, so both depend on onDataSetChanged having run first. The cursor is
 * released on the next refresh or in onDestroy.
 */
package fm.gigbeat.android.service;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import fm.gigbeat.android.R;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.songkick.Event;
import fm.gigbeat.android.songkick.Venue;
import fm.gigbeat.android.ui.BeamableEventDetailActivity;
import fm.gigbeat.android.ui.EventDetailActivity;
import fm.gigbeat.android.util.UIUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs layout inflation and database work for the list view in the favorites widget.
 */
class FavListViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * The same directory DataService empties once every 30 days, so a missing thumbnail falls back
     * to bg_preview_none.
     */
    private static final String EXTERNAL_STORAGE_DIR = Environment.getExternalStorageDirectory() +
            "/Android/data/fm.gigbeat.android/cache/";

    private Context mContext;
    private Cursor mCursor;
    /**
     * Defaults to 0 when the intent carries no EXTRA_APPWIDGET_ID.
     */
    private int mAppWidgetId;

    /**
     * Filled in cursor order by onDataSetChanged, so index n matches row n of mCursor.
     */
    private Event[] mEvents;

    public FavListViewsFactory(Context context, Intent intent) {
        mContext = context;
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {
        if(mCursor != null) {
            mCursor.close();
        }
    }

    @Override
    public int getCount() {
        return mCursor.getCount();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        Event event = mEvents[position];

        RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.list_item_event_pager);
        // Only the first performer is shown; an event whose performers failed to parse has no
        // array, and one with none has no element 0, so those show the event's own name.
        String headliner = event.getPerformers() != null && event.getPerformers().length > 0
                ? event.getPerformers()[0].getDisplayName() : event.getDisplayName();
        rv.setTextViewText(R.id.title_view, headliner);
        rv.setTextViewText(R.id.venue_view, event.getVenue().getDisplayName());
        rv.setTextViewText(R.id.location_view, event.getVenue().getCity());

        // Formats as abbreviated month and two-digit day, in the default locale.
        SimpleDateFormat format = new SimpleDateFormat("MMM dd");
        rv.setTextViewText(R.id.date_view,
                (format.format(event.getDate()))
        );

        String uri;
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The thumbnail is looked up by headliner name with spaces replaced and "_0" appended,
            // e.g. "The Band" gives "The_Band_0".
            uri = EXTERNAL_STORAGE_DIR +
                    headliner.replaceAll(" ", "_") + "_" + 0;
        }
        else {
            uri = mContext.getCacheDir() +
                    headliner.replaceAll(" ", "_") + "_" + 0;
        }

        File thumb = new File(uri);
        if(thumb.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(uri);
            rv.setImageViewBitmap(R.id.thumbnail_view, bitmap);
        }
        else {
            rv.setImageViewResource(R.id.thumbnail_view, R.drawable.bg_preview_none);
        }

        Intent intent;
        // Devices at Ice Cream Sandwich or later open the beamable detail screen; the whole Event
        // is passed in the fill-in intent under "event".
        if(UIUtils.isIceCreamSandwich()) {
            intent = new Intent(mContext, BeamableEventDetailActivity.class);
        }
        else {
            intent = new Intent(mContext, EventDetailActivity.class);
        }
        intent.putExtra("event", event);
        rv.setOnClickFillInIntent(R.id.list_event_item, intent);

        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onDataSetChanged() {
        if(mCursor != null) {
            mCursor.close();
        }

        // The current cursor is closed before the old events are dropped, so the cursor and the
        // array always describe the same query.
        mEvents = null;

        String selection = "event_date > ?";
        String sortOrder = "event_date ASC";

        // The cutoff is now minus 86,400,000 ms (24 hours), so an event stays listed until a day
        // after its stored timestamp.
        mCursor = mContext.getContentResolver().query(
                GigbeatContract.FavoriteEvents.CONTENT_URI,
                null,
                selection,
                new String[] { String.valueOf(System.currentTimeMillis() - (24 * 60 * 60 * 1000)) },
                sortOrder
        );

        // Sized from the count before iterating, so j indexes one slot per cursor row.
        mEvents = new Event[mCursor.getCount()];

        int j = 0;
        while(mCursor.moveToNext()) {
            Event event = new Event();
            event.setDisplayName(mCursor.getString(
                    mCursor.getColumnIndex("display_name"))
            );
            event.setDate(new Date(mCursor.getLong(
                    mCursor.getColumnIndex("event_date"))));

            event.setId(mCursor.getString(
                    mCursor.getColumnIndex("event_id")));
            event.setUri(mCursor.getString(
                    mCursor.getColumnIndex("event_uri")));
            event.setType(mCursor.getInt(
                    mCursor.getColumnIndex("event_type")));

            try {
                // Reads the venue keys written by the legacy favorites migration; display_name is
                // required, while country and venue_id are set only when present.
                JSONObject o = new JSONObject(
                        mCursor.getString(mCursor.getColumnIndex("venue")));
                Venue venue = new Venue();
                venue.setDisplayName(o.getString("display_name"));
                venue.setCity(o.optString("city", null));
                if(o.has("country")) {
                    venue.setCountry(o.getString("country"));
                }
                venue.setLatitude(o.optString("lat", null));
                venue.setLongitude(o.optString("lng", null));
                if(o.has("venue_id")) {
                    venue.setVenueId(o.getString("venue_id"));
                }
                venue.setMetroId(o.optString("metro_id", null));
                event.setVenue(venue);
            } catch(JSONException e) {
                // On failure the event is still added, but without a venue.
                Log.e("Gigbeat", "Error building venue object for event: " + e.toString());
            }
            try {
                // A null column is read as "null", which fails to parse like bad JSON.
                JSONArray arr = new JSONArray(String.valueOf(
                        mCursor.getString(mCursor.getColumnIndex("performers"))));
                int length = arr.length();
                // Artists keep the order of the stored JSON array, so element 0 is the one shown
                // as headliner.
                Artist[] artists = new Artist[length];
                for(int i = 0; i < length; i++) {
                    JSONObject o = arr.getJSONObject(i);
                    Artist artist = new Artist();
                    artist.setDisplayName(o.getString("display_name"));
                    artist.setId(o.getString("id"));
                    if(o.has("avatar_url")) {
                        artist.setAvatarUrl(o.getString("avatar_url"));
                    }
                    if(o.has("on_tour")) {
                        // on_tour is read as epoch milliseconds.
                        artist.setOnTourUntil(new Date(o.getLong("on_tour")));
                    }
                    if(o.has("billing_index")) {
                        artist.setBillingIndex(o.getInt("billing_index"));
                    }
                    artists[i] = artist;
                }

                event.setPerformers(artists);
            } catch(JSONException e) {
                // On failure the event keeps no performers array, and getViewAt falls back to the
                // event's display name.
                Log.e("Gigbeat", "Error building artist object for event: " + e.toString());
            }

            mEvents[j++] = event;
        }
    }
}
