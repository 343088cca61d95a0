/*
 * Binds the rows of a cursor of stored events into the pager list layout: date, venue location and
 * name, a title and a thumbnail. Venue and performer data sit in the cursor as JSON text and are
 * parsed again on every bind. The first performer, parsed by SongkickParser, gives the title for
 * event type 1 and decides which image loader fetches the thumbnail. Both loaders must be set
 * before the first bind, and a JSONException ends binding at the failing step with a logged
 * warning.
 */
package fm.gigbeat.android.ui.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.parser.SongkickParser;
import fm.gigbeat.android.songkick.Artist;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsAdapter extends ResourceCursorAdapter {

    private ImageLoader mLoader;
    private RemoteImageLoader mRemoteLoader;

    public EventsAdapter(Context context, Cursor cursor) {
        // The false flag turns off automatic requery, so the cursor is swapped or refreshed from
        // outside.
        super(context, R.layout.list_item_event_pager, cursor, false);
    }

    public void setImageLoader(ImageLoader loader) {
        mLoader = loader;
    }

    public void setRemoteImageLoader(RemoteImageLoader loader) {
        mRemoteLoader = loader;
    }

    public void bindView(View view, Context context, Cursor cursor) {

        ViewHolder holder = (ViewHolder) view.getTag();


        // event_date holds epoch millis, formatted for example as "May 04".
        long date = cursor.getLong(cursor.getColumnIndex("event_date"));

        SimpleDateFormat format = new SimpleDateFormat("MMM dd");
        Date eventDate = new Date(date);
        holder.dateView.setText(format.format(eventDate));

        try {

            JSONObject venue = new JSONObject(cursor.getString(cursor.getColumnIndex("venue")));

            // "country" and "city" are optional; a venue stored without a city has none.
            if (venue.has("country")) {
                // With {"city":"Leeds","country":"UK"} this shows "Leeds, UK".
                holder.locationView.setText(venue.optString("city") + ", " + venue.getString("country"));
            } else {
                holder.locationView.setText(venue.optString("city"));
            }

            // display_name is required. getString throws if it is absent, which skips the venue,
            // title and thumbnail steps below, so those views keep the recycled row's content.
            String venueName = venue.getString("display_name");

            if (!venueName.equalsIgnoreCase("unknown venue")) {
                holder.venueNameView.setText(venueName);
                holder.venueNameView.setVisibility(View.VISIBLE);
            } else {
                holder.venueNameView.setVisibility(View.GONE);
            }

            // Only the first performer is used; an event without performers is titled by its
            // display_name and shows the placeholder.
            JSONObject performer = new JSONArray(cursor.getString(cursor.getColumnIndex("performers"))).optJSONObject(0);
            Artist artist = performer == null ? null : SongkickParser.parsePerformer(performer);

            // Type 1 titles the row with the first performer's name; any other type, or a missing
            // performer, uses the event's display_name column.
            int eventType = cursor.getInt(cursor.getColumnIndex("event_type"));

            if (eventType == 1 && artist != null) {
                holder.titleView.setText(artist.getDisplayName());
            } else {
                holder.titleView.setText(cursor.getString(cursor.getColumnIndex("display_name")));
            }


            // With no performer, the placeholder comes from a null URL. A performer without an
            // avatar hands its name to the remote loader instead.
            if (artist == null) {
                mLoader.loadImage(holder.thumbnailView, null);
            } else if (artist.getAvatarUrl() != null) {
                mLoader.loadImage(holder.thumbnailView, artist.getAvatarUrl());
            } else {
                mRemoteLoader.loadImage(holder.thumbnailView, artist.getDisplayName(), 0);
            }

        } catch (JSONException e) {
            Log.w("Gigbeat", "Error loading image: " + e.toString());
        }
    }

    /**
     * Inflates the layout through the superclass and attaches a ViewHolder so bindView avoids
     * repeated lookups; typefaces are created for each new row.
     */
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        View view = super.newView(context, cursor, parent);

        ViewHolder holder = new ViewHolder();

        Typeface tfRoboto = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
        Typeface tfRobotoBold = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");

        holder.thumbnailView = (ImageView) view.findViewById(R.id.thumbnail_view);

        holder.dateView = (TextView) view.findViewById(R.id.date_view);
        holder.dateView.setTypeface(tfRobotoBold);

        holder.titleView = (TextView) view.findViewById(R.id.title_view);
        holder.titleView.setTypeface(tfRoboto);

        holder.locationView = (TextView) view.findViewById(R.id.location_view);

        holder.venueNameView = (TextView) view.findViewById(R.id.venue_view);

        view.setTag(holder);

        return view;
    }


    static class ViewHolder {
        ImageView thumbnailView;
        TextView titleView;
        TextView venueNameView;
        TextView dateView;
        TextView locationView;
    }
}
