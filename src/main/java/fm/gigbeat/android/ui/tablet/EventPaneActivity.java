/*
 * Hosts a tablet screen with an event list beside event detail and performer panes, set up from
 * the launching intent's artist, venue, metro, event, color and filterNear extras. Launches of the
 * event detail activities are answered with two fragments placed in this layout's containers, so a
 * chosen event fills the side panes. The current event, taken from the intent or later passed to
 * setEvent, drives the date header, the share item and the star item. Starring inserts or deletes
 * a row in the favorite events provider on a background task, while isFavorite and the star's look
 * change at once on the UI thread.
 */
package fm.gigbeat.android.ui.tablet;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.songkick.Event;
import fm.gigbeat.android.songkick.Metro;
import fm.gigbeat.android.songkick.Venue;
import fm.gigbeat.android.ui.BaseMultiPaneActivity;
import fm.gigbeat.android.ui.BeamableEventDetailActivity;
import fm.gigbeat.android.ui.EventArtistsFragment;
import fm.gigbeat.android.ui.EventDetailActivity;
import fm.gigbeat.android.ui.EventDetailsFragment;
import fm.gigbeat.android.ui.EventListFragment;
import fm.gigbeat.android.util.AnalyticsUtils;
import fm.gigbeat.android.util.UIUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventPaneActivity extends BaseMultiPaneActivity {
    /**
     * Event shown in the detail panes; null until the intent carries one or setEvent is called,
     * and both menu actions that use it check for null first.
     */
    private Event mEvent;
    /**
     * Menu kept from the last menu creation so updateMenu can restyle the star when the event
     * changes; while it is null, updateMenu does nothing.
     */
    private Menu mMenu;
    private TextView mArtistView;
    /**
     * Local mirror of whether mEvent has a row in the favorite events provider; it picks whether
     * the next star tap inserts or deletes, and it is flipped before the background write
     * finishes.
     */
    private boolean isFavorite = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_pane);

        mArtistView = (TextView)findViewById(R.id.label_artist_name);
        Typeface tfRobotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        mArtistView.setTypeface(tfRobotoLight);

        Artist artist = null;
        Metro metro = null;
        Venue venue = null;
        // The intent must carry extras, since getExtras() is used here without a null check.
        if (getIntent().getExtras().containsKey("artist")) {
            artist = getIntent().getParcelableExtra("artist");
            mArtistView.setText(artist.getDisplayName());
        }
        if (getIntent().getExtras().containsKey("metro")) {
            metro = getIntent().getParcelableExtra("metro");
            mArtistView.setText(metro.getDisplayName());
        }
        // When several of artist, metro and venue are present, the header keeps the last text set,
        // so venue wins over metro and metro over artist.
        if (getIntent().getExtras().containsKey("venue")) {
            venue = getIntent().getParcelableExtra("venue");
            mArtistView.setText(venue.getDisplayName());
        }

        // setDate formats mEvent's date, so it runs only after an event has been unpacked.
        if (getIntent().getExtras().containsKey("event")) {
            mEvent = getIntent().getParcelableExtra("event");
            setDate();
        }

        EventListFragment eventFragment = (EventListFragment) getSupportFragmentManager().findFragmentById(R.id.events_fragment);

        if (eventFragment != null) {
            // Location filtering is switched on by the mere presence of filterNear, whatever its
            // value.
            eventFragment.setFilterLocation((getIntent().hasExtra("filterNear")));
            eventFragment.setFeaturedClick(false);

            // The color extra is required: Color.parseColor accepts forms such as "#1a1a1a" and
            // throws on a malformed string.
            eventFragment.setBackgroundColor(Color.parseColor(getIntent().getStringExtra("color")));
        }

        // List types: 2 = artist, 1 = venue, 3 = metro
        if (eventFragment != null && artist != null) {
            // Each present extra calls setTypeAndData in turn, so when several are present the
            // metro call is the one applied last.
            eventFragment.setTypeAndData(EventListFragment.TYPE_ARTIST, artist);
        }

        if (eventFragment != null && venue != null) {
            eventFragment.setTypeAndData(EventListFragment.TYPE_VENUE, venue);
        }

        if (eventFragment != null && metro != null) {
            eventFragment.setTypeAndData(EventListFragment.TYPE_LOCATION, metro);
        }

        // An event in the intent is handed to openActivityOrFragment as a detail launch, for which
        // onSubstituteFragmentForActivityLaunch below supplies the two pane fragments; the detail
        // gets a fixed dark color.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("event")) {
            Intent intent = new Intent(this, EventDetailActivity.class);
            intent.putExtra("event", (Parcelable) getIntent().getParcelableExtra("event"));
            intent.putExtra("color","#1a1a1a");
            openActivityOrFragment(intent);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActivityHelper().setupSubActivity();
    }

    /**
     * Returns the fragments that replace the given activity inside this
     * multi-pane activity.
     *
     * @param activityClassName The class name of the activity that would be launched.
     * @return A set of fragment replacement instructions, or null if no replacement is needed.
     */
    @Override
    protected FragmentReplaceInfo[] onSubstituteFragmentForActivityLaunch(String activityClassName) {
        // Both fragments are returned together, so one detail launch fills the performer container
        // and the detail container at once.
        FragmentReplaceInfo[] fris = {
                new FragmentReplaceInfo(
                        // Fragment class name
                        EventArtistsFragment.class,
                        // Tag to identify the fragment
                        "event_artists",
                        // Container view ID that the fragment should be inserted into
                        R.id.event_artist_container),
                new FragmentReplaceInfo(
                        // Fragment class name
                        EventDetailsFragment.class,
                        // Tag to identify the fragment
                        "event_details",
                        // Container view ID that the fragment should be inserted into
                        R.id.event_detail_container)};

        // The plain and beamable detail activities map to the same pair; any other class name gets
        // null, meaning no substitution.
        if (EventDetailActivity.class.getName().equals(activityClassName) || BeamableEventDetailActivity.class.getName().equals(activityClassName)) {
            return fris;
        }

        // No activity to fragment substitution needed
        return null;
    }

    @Override
    public boolean onCreateActionBarMenu(Menu menu) {
        // Inflates the same menu resource as the Honeycomb branch of onCreateOptionsMenu.
        getMenuInflater().inflate(R.menu.detail_menu_items, menu);
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Cursor cur = null;
        if (mEvent != null) {
            // The lookup selects rows whose event_id equals the current event's id; any count
            // above zero means starred. The cursor is kept open across both branches and closed
            // once below.
            cur = getContentResolver().query(GigbeatContract.FavoriteEvents.CONTENT_URI, new String[] {"event_id"},
                    "event_id = ?", new String[] {this.mEvent.getId()}, null);
        }

        // On Honeycomb and later the star is a real menu item and gets the active icon; otherwise
        // the star is an action button marked by its selected state.
        if (UIUtils.isHoneycomb()) {
            getMenuInflater().inflate(R.menu.detail_menu_items, menu);

            if (cur != null && cur.getCount() > 0) {
                menu.findItem(R.id.menu_event_starred).setIcon(R.drawable.ic_title_star_active);
                isFavorite = true;
            }

            if (mEvent != null) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Check out: " + mEvent.getDisplayName());
                // The share action gets a link built from the event id, while
                // onOptionsItemSelected shares mEvent.getUri() instead.
                shareIntent.putExtra(Intent.EXTRA_TEXT, "http://app.example/c/" + mEvent.getId());
                getActivityHelper().setShareActionIntent(menu, shareIntent);
            }
        } else {
            super.onCreateOptionsMenu(menu);

            View starButton = getActivityHelper().getActionButton(R.id.menu_event_starred);
            // isFavorite is set only when the star button exists and a row was found, so otherwise
            // it keeps its previous value.
            if (starButton != null && cur != null && cur.getCount() > 0) {
                starButton.setSelected(true);
                isFavorite = true;
            }
        }

        if (cur != null) {
            cur.close();
        }

        mMenu = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share and star need an event; until one is chosen they are left to the base class.
        if (item.getItemId() == R.id.menu_share && mEvent != null && mEvent.getUri() != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Check out: " + mEvent.getDisplayName());
            intent.putExtra(Intent.EXTRA_TEXT, mEvent.getUri());
            // Records the share as a page view under the event's display name before the chooser
            // opens.
            AnalyticsUtils.getInstance(this).trackPageView("/Events/" + mEvent.getDisplayName() + "/Share");
            startActivity(Intent.createChooser(intent, "Share via..."));
        } else if (item.getItemId() == R.id.menu_event_starred && mEvent != null) {
            // The task receives the target state: false deletes the row when the event is already
            // starred, true inserts one otherwise. A new task is created for each tap, since an
            // AsyncTask runs only once.
            FavEventTask task = new FavEventTask(this, mEvent);
            if (isFavorite)
                task.execute(false);
            else
                task.execute(true);

            // The visible state switches at once, without waiting for the task's result.
            if (UIUtils.isHoneycomb()) {
                if (isFavorite)
                    item.setIcon(R.drawable.ic_title_star_inactive);
                else
                    item.setIcon(R.drawable.ic_title_star_active);
            } else {
                View starButton = getActivityHelper().getActionButton(R.id.menu_event_starred);
                if (starButton != null) {
                    if (isFavorite)
                        starButton.setSelected(false);
                    else
                        starButton.setSelected(true);
                }
            }
            // Flipping after both branches makes the next tap choose the opposite action: starred,
            // tap deletes and shows inactive, the next tap inserts again.
            isFavorite = !isFavorite;
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Called when another event is chosen; refreshes the star from the provider, then redraws the
     * date header, so the event must not be null because setDate formats its date.
     */
    public void setEvent(Event event) {
        this.mEvent = event;
        updateMenu();
        setDate();
    }

    /**
     * Unlike onCreateOptionsMenu, this sets isFavorite both ways and always uses the menu item's
     * icon; it needs mMenu from an earlier menu creation.
     */
    private void updateMenu() {
        if (mMenu != null) {
            Cursor cur = null;
            if (mEvent != null) {
                cur = getContentResolver().query(GigbeatContract.FavoriteEvents.CONTENT_URI, new String[] {"event_id"},
                        "event_id = ?", new String[] {this.mEvent.getId()}, null);
            }

            if (cur != null) {
                // The icon is rewritten in both cases so the previous event's star state does not
                // linger.
                MenuItem item = mMenu.findItem(R.id.menu_event_starred);

                if (cur.getCount() > 0) {
                    item.setIcon(R.drawable.ic_title_star_active);
                    isFavorite = true;
                } else {
                    item.setIcon(R.drawable.ic_title_star_inactive);
                    isFavorite = false;
                }
                cur.close();
            }
        }
    }

    private void setDate() {
        // Only layouts that include the date header get it filled in; without it nothing is drawn.
        View dateHeader = findViewById(R.id.event_date_header);

        if (dateHeader != null) {
            // Month abbreviation, two-digit day, four-digit year and full weekday name, formatted
            // in the default locale and time zone.
            SimpleDateFormat monthFormatter = new SimpleDateFormat("MMM");
            SimpleDateFormat dayOfMonthFormatter = new SimpleDateFormat("dd");
            SimpleDateFormat yearFormatter = new SimpleDateFormat("yyyy");
            SimpleDateFormat dayFormatter = new SimpleDateFormat("EEEE");

            Typeface tfRobotoMed = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
            Typeface tfRobotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

            TextView monthView = (TextView)dateHeader.findViewById(R.id.event_month_view);
            monthView.setTypeface(tfRobotoMed);
            monthView.setText(monthFormatter.format(mEvent.getDate()));

            TextView dayView = (TextView)dateHeader.findViewById(R.id.event_day_view);
            dayView.setTypeface(tfRobotoLight);
            dayView.setText(dayOfMonthFormatter.format(mEvent.getDate()));

            TextView yearView = (TextView)dateHeader.findViewById(R.id.event_year_view);
            yearView.setTypeface(tfRobotoMed);
            yearView.setText(yearFormatter.format(mEvent.getDate()));

            TextView dayOfWeekView = (TextView)dateHeader.findViewById(R.id.event_day_of_week_view);
            dayOfWeekView.setTypeface(tfRobotoLight);
            dayOfWeekView.setText(dayFormatter.format(mEvent.getDate()));
        }
    }

    /**
     * Writes or removes one favorite row off the UI thread. It holds the context weakly, so if
     * that context has been collected when doInBackground runs, nothing is written and false is
     * returned.
     */
    static class FavEventTask extends AsyncTask<Boolean, Void, Boolean> {
        private WeakReference<Context> mContextRef;
        private Event mEvent;
        private boolean mFav;

        public FavEventTask(Context context, Event event) {
            mContextRef = new WeakReference<Context>(context);
            mEvent = event;
        }

        @Override
        protected Boolean doInBackground(Boolean... args) {
            // Only the first argument is read: true inserts, false deletes.
            mFav = args[0];

            if (mFav) {
                ContentValues values = new ContentValues();
                values.put("display_name", mEvent.getDisplayName());
                values.put("event_id", mEvent.getId());
                values.put("event_uri", mEvent.getUri());
                values.put("event_type", mEvent.getType());
                // The event date is stored as epoch milliseconds.
                values.put("event_date", mEvent.getDate().getTime());

                Venue venue = mEvent.getVenue();

                // Venue and performers are flattened to JSON strings in the venue and performers
                // columns; a JSONException is only logged, and the row is still inserted with the
                // columns put so far.
                try {
                    JSONObject venueObject = new JSONObject();
                    venueObject.put("display_name", venue.getDisplayName());
                    venueObject.put("city", venue.getCity());
                    venueObject.put("country", venue.getCountry());
                    venueObject.put("lat", venue.getLatitude());
                    venueObject.put("lng", venue.getLongitude());
                    venueObject.put("metro_id", venue.getMetroId());
                    venueObject.put("venue_id", venue.getVenueId());

                    values.put("venue", venueObject.toString());

                    Artist[] artists = mEvent.getPerformers();
                    JSONArray arr = new JSONArray();

                    for (int i = 0; i < artists.length; i++) {
                        Artist a = artists[i];
                        JSONObject artistObject = new JSONObject();
                        artistObject.put("display_name", a.getDisplayName());
                        artistObject.put("avatar_url", a.getAvatarUrl());
                        artistObject.put("billing_index", a.getBillingIndex());
                        artistObject.put("id", a.getId());

                        // A performer with no tour end date gets 0 for on_tour.
                        if (a.getOnTourUntil() != null) {
                            artistObject.put("on_tour", a.getOnTourUntil().getTime());
                        } else {
                            artistObject.put("on_tour", 0);
                        }
                        arr.put(artistObject);
                    }

                    values.put("performers", arr.toString());
                } catch (JSONException e) {
                    Log.e("Gigbeat", "Error saving event: " + e.toString());
                }

                Context context = mContextRef.get();

                if (context != null) {
                    // Success means the provider returned a URI for the inserted row.
                    Uri uri = context.getContentResolver().insert(GigbeatContract.FavoriteEvents.CONTENT_URI, values);

                    return (uri != null) ? true : false;
                }
            } else {
                Context context = mContextRef.get();

                if (context != null) {
                    // Deletes every row with this event id; success means at least one row was
                    // removed.
                    int rows = context.getContentResolver().delete(GigbeatContract.FavoriteEvents.CONTENT_URI,
                            "event_id=?", new String[] {mEvent.getId()});

                    return (rows > 0) ? true : false;
                }
            }

            // Reached only when the weakly held context has been collected.
            return false;
        }

        /**
         * The result is not used; the menu state was already changed when the item was tapped.
         */
        @Override
        protected void onPostExecute(Boolean result) {
        }
    }
}
