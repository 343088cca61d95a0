/*
 * Inserts one starred gig through the content resolver into the favorite-events table, with
 * performers and venue stored as JSON strings, and returns the new row's URI, so a test can start
 * from a stored gig.
 */
package fm.gigbeat.android;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import fm.gigbeat.android.provider.GigbeatContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Starred gigs (fav_events rows) as the event screens store them: performers and venue as JSON. */
public final class StarredGigs {

    /**
     * Milliseconds in one day, used to turn the days argument into an offset from now.
     */
    public static final long DAY = 86400000L;

    private StarredGigs() {
    }

    /** A concert of one headliner, days from now, at a venue of metro area 501. */
    public static Uri star(Context context, String eventId, String headliner, String venue, double days) {
        try {
            JSONObject v = new JSONObject().put("display_name", venue).put("city", "London, UK").put("country", "UK")
                    .put("lat", "51.4653").put("lng", "-0.1149").put("metro_id", "501").put("venue_id", "601");
            JSONArray performers = new JSONArray().put(new JSONObject().put("display_name", headliner)
                    .put("id", "1001").put("billing_index", 1));
            ContentValues values = new ContentValues();
            values.put("display_name", headliner + " at " + venue);
            values.put("event_id", eventId);
            values.put("event_type", 1);
            values.put("event_uri", "http://www.songkick.com/concerts/" + eventId);
            // Fractional days work: days 1.5 gives now plus 129600000 ms, and a negative value
            // dates the gig in the past.
            values.put("event_date", System.currentTimeMillis() + (long) (days * DAY));
            values.put("performers", performers.toString());
            values.put("venue", v.toString());
            return context.getContentResolver().insert(GigbeatContract.FavoriteEvents.CONTENT_URI, values);
        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown unchecked and callers need not declare
            // it.
            throw new IllegalStateException(e);
        }
    }
}
