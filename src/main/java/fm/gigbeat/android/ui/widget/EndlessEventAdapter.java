/*
 * Loads pages of Songkick calendar events for a venue, a metro area or an artist, and feeds them
 * into a wrapped EventAdapter or EventGridAdapter as the list grows. Callers set the ids, the
 * optional date and the location filter through the setters before loading starts.
 * cacheInBackground runs one fetch, which builds its parameters from mPage and mDate, parses the
 * response into mEvents and advances mPage. appendCachedData then reads mEvents, keeps only events
 * in favorite metros when filtering is on, adds them to the wrapped adapter and refreshes it.
 * mEvents keeps the last successfully parsed page, since a failed fetch leaves it unchanged.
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
import fm.gigbeat.android.songkick.Event;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EndlessEventAdapter extends EndlessAdapter {

    /**
     * Each template takes one id through String.format's %s, and all three responses are read from
     * resultsPage.results.event.
     */
    private static final String EVENT_API = "https://api.songkick.com/api/3.0/metro_areas/%s/calendar.json";
    private static final String ARTIST_API = "https://api.songkick.com/api/3.0/artists/%s/calendar.json";
    private static final String API_VENUE_EVENT_SEARCH = "https://api.songkick.com/api/3.0/venues/%s/calendar.json";

    /**
     * Null means unset. cacheInBackground tries the venue id first, then the metro id, then the
     * artist id. mDate, when set, limits venue and metro results to that one day, and the artist
     * fetch never sends it.
     */
    String mMetroId, mVenueId, mDate, mArtistId;
    /**
     * Holds the events from the last successful parse until appendCachedData reads them, and stays
     * null until a fetch succeeds.
     */
    Event[] mEvents;
    /**
     * Metro ids for the location filter, matched through contains against each event venue's metro
     * id, so both must be strings in the same form.
     */
    ArrayList<String> mMetros = new ArrayList<String>();
    /**
     * When true, appendCachedData drops every event whose venue metro id is not in mMetros.
     */
    boolean mFilterLocation = false;
    /**
     * One-based page number shared by all three fetches. It is incremented only after a response
     * parses, so a repeated call after a failure asks for the same page again.
     */
    int mPage = 1;

    public EndlessEventAdapter(Context context, ListAdapter wrapped, int pendingResource) {
        super(context, wrapped, pendingResource);
    }

    public void setMetroId(String metroId) {
        mMetroId = metroId;
    }

    public void setVenueId(String venueId) {
        mVenueId = venueId;
    }

    public void setArtistId(String artistId) {
        mArtistId = artistId;
    }

    public void setDate(String date) {
        mDate = date;
    }
    
    public void setFilterLocation(boolean filter) {
        mFilterLocation = filter;
    }

    public void setFavoriteMetros(ArrayList<String> metros) {
        // Stores the caller's list itself, so later changes the caller makes to it also change the
        // filter.
        mMetros = metros;
    }

    /**
     * A venue id loads the venue calendar, else a metro id the metro calendar, else an artist id
     * the artist calendar; the fetch's result says whether to load more. The fetches share mPage
     * and mEvents, and the page advances once per successful fetch.
     */
    @Override
    protected boolean cacheInBackground() {
        if (mVenueId != null) {
            return cacheEventsForVenue();
        }
        if (mMetroId != null && mVenueId == null) {
            return cacheEventsForLocation();
        } else if (mArtistId != null) {
            return cacheEventsForArtist();
        }
        // With no id set, nothing is fetched and false is returned.
        return false;
    }

    /**
     * Returns false when HttpUtils.openUrl returns null, throws HttpResponseException, or the JSON
     * lacks resultsPage.results.event. On success, mEvents holds the new page and mPage points at
     * the next one.
     */
    private boolean cacheEventsForVenue() {
        boolean success = true;

        try {
            Bundle params = new Bundle();
            params.putString("apikey", NativeKeys.getSongkickKey());
            params.putString("page", String.valueOf(mPage));
            if (mDate != null) {
                // The same date is sent as both bounds, so only that day's events come back. With
                // mDate null, no date range is sent.
                params.putString("min_date", mDate);
                params.putString("max_date", mDate);
            }

            String results = HttpUtils.openUrl(String.format(
                    API_VENUE_EVENT_SEARCH, mVenueId), 1, params);
            if (results != null) {
                JSONObject obj = new JSONObject(results)
                        .getJSONObject("resultsPage")
                        .getJSONObject("results");
                mEvents = SongkickParser.parseEvents(obj.getJSONArray("event"));
                // Advanced after parsing succeeds, so a malformed page does not skip ahead.
                mPage++;
            } else {
                success = false;
            }
        } catch (HttpResponseException e) {
            Log.e("Gigbeat", "Error: " + e.toString());
            success = false;
        } catch (JSONException e) {
            Log.e("Gigbeat", "Error: " + e.toString());
            success = false;
        }

        return success;
    }

    /**
     * Follows the venue fetch step for step, against the metro area calendar.
     */
    private boolean cacheEventsForLocation() {
        boolean success = true;

        try {
            Bundle params = new Bundle();
            params.putString("apikey", NativeKeys.getSongkickKey());
            params.putString("page", String.valueOf(mPage));
            if (mDate != null) {
                params.putString("min_date", mDate);
                params.putString("max_date", mDate);
            }

            String results = HttpUtils.openUrl(String.format(EVENT_API,
                    mMetroId), 1, params);
            if (results != null) {
                JSONObject obj = new JSONObject(results)
                        .getJSONObject("resultsPage");
                if (mVenueId != null) {
                    mEvents = SongkickParser.parseEventsForVenue(obj
                            .getJSONObject("results").getJSONArray("event"),
                            mVenueId);
                } else {
                    mEvents = SongkickParser.parseEvents(obj.getJSONObject(
                            "results").getJSONArray("event"));
                }
                mPage++;
            } else {
                success = false;
            }
        } catch (HttpResponseException e) {
            Log.e("Gigbeat", "Error: " + e.toString());
            success = false;
        } catch (JSONException e) {
            Log.e("Gigbeat", "Error: " + e.toString());
            success = false;
        }

        return success;
    }

    /**
     * Artist calendars get no date range; only the key and the page number are sent.
     */
    private boolean cacheEventsForArtist() {
        boolean success = true;

        try {
            Bundle params = new Bundle();
            
            params.putString("apikey", NativeKeys.getSongkickKey());
            params.putString("page", String.valueOf(mPage));

            String results = HttpUtils.openUrl(String.format(ARTIST_API,
                    mArtistId), 1,
                    params);
            if (results != null) {
                JSONObject obj = new JSONObject(results)
                        .getJSONObject("resultsPage");
                mEvents = SongkickParser.parseEvents(obj.getJSONObject("results").getJSONArray("event"));
                mPage++;
            } else {
                success = false;
            }
        } catch (HttpResponseException e) {
            Log.e("Gigbeat", "Error: " + e.toString());
            success = false;
        } catch (JSONException e) {
            Log.e("Gigbeat", "Error: " + e.toString());
            success = false;
        }

        return success;
    }

    @Override
    protected void appendCachedData() {
        // With no events parsed yet, the wrapped adapter is only told to refresh.
        if (mEvents == null) {
            // Any wrapped adapter that is not an EventAdapter is cast to EventGridAdapter, so it
            // must be one of the two.
            if (getWrappedAdapter() instanceof EventAdapter) {
                EventAdapter adapter = (EventAdapter)getWrappedAdapter();
                adapter.notifyDataSetChanged();
                adapter.notifyDataSetInvalidated();
            } else {
                EventGridAdapter adapter = (EventGridAdapter)getWrappedAdapter();
                adapter.notifyDataSetChanged();
                adapter.notifyDataSetInvalidated();
            }
        } else {
            // Step through the events and add them to the adapter.
            int length = mEvents.length;
            for (int i = 0; i < length; i++) {
                // Example: with mMetros holding only "100", an event whose venue metro id is "100"
                // is added, and an event in any other metro is skipped.
                if (mFilterLocation) {
                    if (mMetros.contains(mEvents[i].getVenue().getMetroId())) {
                        if (getWrappedAdapter() instanceof EventAdapter) {
                            EventAdapter adapter = (EventAdapter) getWrappedAdapter();
                            // EventAdapter.addEvent skips events equal to one it already holds, so
                            // appending the same page twice adds nothing new to it.
                            adapter.addEvent(mEvents[i]);
                        } else {
                            EventGridAdapter adapter = (EventGridAdapter) getWrappedAdapter();
                            adapter.addEvent(mEvents[i]);
                        }
                    }
                } else {
                    if (getWrappedAdapter() instanceof EventAdapter) {
                        EventAdapter adapter = (EventAdapter) getWrappedAdapter();
                        adapter.addEvent(mEvents[i]);
                    } else {
                        EventGridAdapter adapter = (EventGridAdapter) getWrappedAdapter();
                        adapter.addEvent(mEvents[i]);
                    }
                }
            }
            
            // Refresh the wrapped adapter.
            if (getWrappedAdapter() instanceof EventAdapter) {
                EventAdapter adapter = (EventAdapter)getWrappedAdapter();
                adapter.notifyDataSetChanged();
                adapter.notifyDataSetInvalidated();
            } else {
                EventGridAdapter adapter = (EventGridAdapter)getWrappedAdapter();
                adapter.notifyDataSetChanged();
                adapter.notifyDataSetInvalidated();
            }
        }
    }

}
