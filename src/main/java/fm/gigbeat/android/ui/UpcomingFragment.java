/*
 * Shows the next upcoming favourite event as a single tappable card and opens its detail screen on
 * a tap. onCreate starts an async query on the favourite events provider for events dated from now
 * on, earliest first. The answer arrives in onQueryComplete, which keeps the cursor on its first
 * row and fills the month, day, artist and venue views, or leaves the empty state showing.
 * onEventClicked then reads that same row, which is the state shared through mCursor and isEmpty,
 * rebuilds an Event from its columns and JSON fields, and starts the detail activity.
 */
package fm.gigbeat.android.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.songkick.Event;
import fm.gigbeat.android.songkick.Venue;
import fm.gigbeat.android.util.NotifyingAsyncQueryHandler;
import fm.gigbeat.android.util.UIUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpcomingFragment extends Fragment implements NotifyingAsyncQueryHandler.AsyncQueryListener {

    /**
     * Cursor from the latest query, moved to its first row by onQueryComplete. It is read again by
     * onEventClicked.
     */
    private Cursor mCursor;
    private NotifyingAsyncQueryHandler mQueryHandler;

    /**
     * Set to true when a query returns no rows, which stops taps from opening anything.
     */
    private boolean isEmpty = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler has to exist before reloadFromArguments, because that method starts its
        // query through it. Results come back to this fragment as the listener.
        mQueryHandler = new NotifyingAsyncQueryHandler(getActivity().getContentResolver(), this);
        // The query starts before any view exists. Its result fills the views later, in
        // onQueryComplete.
        reloadFromArguments(getArguments());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_upcoming, container, false);
        // The whole card is the tap target.
        root.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onEventClicked();
            }
        });

        Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.header_pattern_img);
        @SuppressWarnings("deprecation")
        BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), bg);
        // Repeating on both axes tiles the small pattern bitmap across the whole card background.
        bgDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        root.setBackgroundDrawable(bgDrawable);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Calls the superclass onCreate, not onActivityCreated.
        super.onCreate(savedInstanceState);
    }

    public void reloadFromArguments(Bundle args) {
        // Teardown from previous arguments
        if (mCursor != null) {
            getActivity().stopManagingCursor(mCursor);
            mCursor = null;
        }

        // Adding LIMIT to the sort order keeps the result to at most ten rows, earliest first.
        // Only the first row is used.
        final String sortOrder = "event_date ASC LIMIT 10";

        final String selection = "event_date >= ?";
        // The current time in epoch milliseconds is the lower bound. For example, an event dated
        // one hour ago is left out, and one dated one hour ahead is kept.
        final String[] selectionArgs = {
                String.valueOf(System.currentTimeMillis())
        };

        // Token 1 and the null cookie are not checked by onQueryComplete.
        mQueryHandler.startQuery(1, null,
                GigbeatContract.FavoriteEvents.CONTENT_URI, null, selection, selectionArgs,
                sortOrder);

    }

    /**
     * Opens the detail screen for the event under the cursor. Relies on onQueryComplete having
     * moved the cursor to its first row; before a cursor has come, a tap does nothing.
     */
    public void onEventClicked() {
        if (!isEmpty && mCursor != null) {
            Intent intent;
            // The platform version check from UIUtils decides which detail activity class receives
            // the event.
            if (UIUtils.isIceCreamSandwich())
            {
                intent = new Intent(getActivity(), BeamableEventDetailActivity.class);
            } else {
                intent = new Intent(getActivity(), EventDetailActivity.class);
            }
            // The Event is rebuilt field by field from the current cursor row and passed whole as
            // the "event" extra.
            Event event = new Event();
            event.setDisplayName(mCursor.getString(mCursor
                    .getColumnIndex("display_name")));
            // event_date holds epoch milliseconds, the same unit as the query bound.
            event.setDate(new Date(mCursor.getLong(mCursor
                    .getColumnIndex("event_date"))));
            event.setId(mCursor.getString(mCursor
                    .getColumnIndex("event_id")));
            event.setUri(mCursor.getString(mCursor
                    .getColumnIndex("event_uri")));
            event.setType(mCursor.getInt(mCursor
                    .getColumnIndex("event_type")));

            // Nutso venue parsing to use an existing object
            try {
                // The venue column holds JSON object text. display_name is required, so getString
                // throws if it is absent, while the other fields fall back to null or are left
                // unset. On failure the error is logged and the event goes on without a venue.
                JSONObject o = new JSONObject(
                        mCursor.getString(mCursor.getColumnIndex("venue")));
                Venue venue = new Venue();
                venue.setDisplayName(o.getString("display_name"));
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

                event.setVenue(venue);
            }
            catch (JSONException e) {
                Log.e("Gigbeat", "Error building venue object for event: " + e.toString());
            }

            // Nutso performer parsing to use an existing object
            try {
                // The performers column holds a JSON array. Every element needs display_name and
                // id, so one bad element aborts the whole array and the event gets no performers.
                JSONArray arr = new JSONArray(
                        mCursor.getString(mCursor.getColumnIndex("performers")));
                int length = arr.length();
                Artist[] artists = new Artist[length];
                for (int i = 0; i < length; i++) {
                    JSONObject o = arr.getJSONObject(i);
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

                event.setPerformers(artists);
            }
            catch (JSONException e) {
                Log.e("Gigbeat", "Error building artist object for event: " + e.toString());
            }

            // The detail screen opens even if venue or performer parsing failed. Only the fields
            // that parsed are set.
            intent.putExtra("event", event);
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // The query can finish after the fragment has left its activity. getActivity is then null
        // and the result is ignored.
        if (getActivity() != null) {
            Typeface tfRoboto = Typeface.createFromAsset(getActivity().getAssets(),
                    "fonts/Roboto-Medium.ttf");
            Typeface tfRobotoLight = Typeface.createFromAsset(getActivity().getAssets(),
                    "fonts/Roboto-Light.ttf");
            // Stored before the row check, so onEventClicked later reads the very row shown here.
            mCursor = cursor;

            if (mCursor != null) {
                // A fresh cursor sits before the first row, so moveToNext lands on row 0. It
                // returns false only when the query found no rows.
                if (!mCursor.moveToNext()) {
                    // Nothing to show, show empty state.
                    isEmpty = true;
                    TextView emptyText = (TextView)getActivity().findViewById(
                            R.id.upcoming_empty_view);
                    emptyText.setTypeface(tfRoboto);
                } else {
                    // Views are looked up through the activity rather than this fragment's root
                    // view.
                    View emptyContainer = getActivity().findViewById(R.id.upcoming_empty_container);
                    View eventContainer = getActivity().findViewById(R.id.upcoming_event_container);

                    emptyContainer.setVisibility(View.GONE);
                    eventContainer.setVisibility(View.VISIBLE);

                    TextView monthView = (TextView)getActivity().findViewById(
                            R.id.upcoming_month_view);
                    TextView dayView = (TextView)getActivity().findViewById(R.id.upcoming_day_view);
                    TextView artistView = (TextView)getActivity().findViewById(
                            R.id.upcoming_artist_view);
                    TextView cityView = (TextView)getActivity().findViewById(
                            R.id.upcoming_city_view);

                    Date date = new Date(
                            mCursor.getLong(mCursor.getColumnIndex("event_date")));

                    // Each view is null-checked on its own, so a layout that lacks one of them
                    // still shows the rest.
                    if (monthView != null) {
                        monthView.setTypeface(tfRoboto);
                    }
                    if (dayView != null) {
                        dayView.setTypeface(tfRobotoLight);
                    }
                    if (artistView != null) {
                        artistView.setTypeface(tfRoboto);
                    }

                    if (monthView != null) {
                        // Example: an event on 7 March formats as "Mar" here and as "07" for the
                        // day.
                        SimpleDateFormat format = new SimpleDateFormat("MMM");
                        monthView.setText(format.format(date));
                    }

                    if (dayView != null) {
                        SimpleDateFormat format = new SimpleDateFormat("dd");
                        dayView.setText(format.format(date));
                    }

                    if (artistView != null) {
                        // Type 2 rows show the event's own display_name. Other types show the
                        // first performer's name. An empty performers array makes getJSONObject(0)
                        // throw, which is caught, and the artist text is left as it was.
                        if (mCursor
                                .getInt(mCursor
                                        .getColumnIndex("event_type")) == 2) {
                            artistView.setText(mCursor.getString(mCursor
                                    .getColumnIndex("display_name")));
                        } else {
                            try {
                                JSONArray performers = new JSONArray(
                                        cursor.getString(cursor
                                                .getColumnIndex("performers")));
                                JSONObject performer = performers.getJSONObject(0);
                                artistView.setText(performer.getString("display_name"));
                            }
                            catch (JSONException e) {
                                Log.e("Gigbeat",
                                        "Error setting artist name: " + e.toString());
                            }
                        }
                    }

                    try {
                        JSONObject o = new JSONObject(
                                mCursor.getString(mCursor.getColumnIndex("venue")));
                        Venue venue = new Venue();
                        venue.setDisplayName(o.getString("display_name"));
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

                        if (cityView != null) {
                            // The "unknown venue" match ignores case and falls back to the city,
                            // which is null if the JSON has none.
                            if (!venue.getDisplayName().equalsIgnoreCase("unknown venue")) {
                                cityView.setText(venue.getDisplayName());
                            } else {
                                cityView.setText(venue.getCity());
                            }
                        }
                    }
                    catch (JSONException e) {
                        Log.e("Gigbeat", "Error building venue object for event: "
                                + e.toString());
                    }
                }
            }
        }
    }
}
