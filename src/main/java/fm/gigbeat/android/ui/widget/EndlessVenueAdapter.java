/*
 * Builds a paged list of venues for one metro area out of the events on that area's calendar, and
 * adds each page's venues to a wrapped VenueAdapter. The fetch puts mMetroId into the calendar
 * URL, and an append notifies mParentAdapter with no check, so both setMetroId and
 * setParentAdapter must be called before loading.
 */
package fm.gigbeat.android.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListAdapter;

import fm.gigbeat.android.jni.NativeKeys;
import fm.gigbeat.android.net.HttpResponseException;
import fm.gigbeat.android.net.HttpUtils;
import fm.gigbeat.android.parser.SongkickParser;
import fm.gigbeat.android.songkick.Venue;

import org.json.JSONException;
import org.json.JSONObject;

public class EndlessVenueAdapter extends EndlessAdapter {
    
    /**
     * Venues are drawn from a metro calendar page of events by
     * SongkickParser.parseVenuesFromEvents, not from a venue search.
     */
    private static final String API_METRO_EVENT_SEARCH = "https://api.songkick.com/api/3.0/metro_areas/%s/calendar.json";
    
    String mMetroId;
    Venue[] mVenues;
    int mPage = 1;
    private SeparatedListAdapter mParentAdapter;

    public EndlessVenueAdapter(Context context, ListAdapter wrapped,
            int pendingResource) {
        super(context, wrapped, pendingResource);
    }
    
    public void setMetroId(String metroId) {
        mMetroId = metroId;
    }
    
    public void setParentAdapter(SeparatedListAdapter adapter) {
        mParentAdapter = adapter;
    }

    /**
     * Returns false on a null response, an HTTP error, or JSON without resultsPage.results.event.
     * mPage advances only after a successful parse.
     */
    @Override
    protected boolean cacheInBackground() {
        boolean success = true;
        
        try {
            Bundle params = new Bundle();
            params.putString("apikey", NativeKeys.getSongkickKey());
            params.putString("page", String.valueOf(mPage));
            
            String results = HttpUtils.openUrl(String.format(API_METRO_EVENT_SEARCH, mMetroId), 1, params);
            if (results != null) {
                JSONObject obj = new JSONObject(results).getJSONObject("resultsPage");
                obj = obj.getJSONObject("results");
                mVenues = SongkickParser.parseVenuesFromEvents(obj.getJSONArray("event"));
                mPage++;
            } else {
                success = false;
            }
        } catch (HttpResponseException e) {
            // Failures here are logged at debug level, while the event and metro adapters log them
            // as errors.
            Log.d("Gigbeat", "Error: " + e.toString());
            success = false;
        } catch (JSONException e) {
            Log.d("Gigbeat", "Error: " + e.toString());
            success = false;
        }
        
        return success;
    }

    @Override
    protected void appendCachedData() {
        // The cast requires a VenueAdapter as the wrapped adapter. With mVenues still null, only
        // the refreshes run.
        VenueAdapter adapter = (VenueAdapter)getWrappedAdapter();
        if (mVenues != null) {
            int length = mVenues.length;
            for (int i = 0; i < length; i++) {
                adapter.addVenue(mVenues[i]);
            }
        }
        adapter.notifyDataSetChanged();
        adapter.notifyDataSetInvalidated();
        // Called with no null check, so setParentAdapter must have been called before the first
        // append.
        mParentAdapter.notifyDataSetChanged();
    }

}
