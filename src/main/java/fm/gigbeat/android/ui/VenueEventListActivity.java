/*
 * Shows one venue's events together with a favourite star for that venue. The venue comes in as
 * the "venue" parcelable extra, fills the name and city labels and is handed to the embedded
 * EventListFragment. The star's first state comes from a provider query on the venue id. A tap
 * flips it at once and then runs StarAsyncTask, which inserts or deletes the favourite row off the
 * main thread. The date menu opens a dialog, and the chosen date is passed back to the fragment
 * through onDateSelected.
 */
package fm.gigbeat.android.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.songkick.Venue;
import fm.gigbeat.android.ui.widget.CursorListener;
import fm.gigbeat.android.util.UIUtils;

public class VenueEventListActivity extends BaseActivity implements DatePickerFragment.OnDateSelectedListener {

    EventListFragment mFragment;
    Venue mVenue;
    ImageView mFavView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_venue_events);
        getActivityHelper().setupActionBar("Venue", 0);

        // The extra is required: a missing venue fails on the next lines.
        mVenue = getIntent().getParcelableExtra("venue");
        TextView venueNameView = (TextView)findViewById(R.id.venue_name_view);
        venueNameView.setText(mVenue.getDisplayName());

        TextView venueCityView = (TextView)findViewById(R.id.venue_city_view);
        venueCityView.setText(mVenue.getCity());

        mFragment = (EventListFragment)getSupportFragmentManager().findFragmentById(
                R.id.venue_events_fragment);
        // The fragment may be absent from the layout, so every later use of it is null-checked.
        if (mFragment != null) {
            mFragment.setTypeAndData(EventListFragment.TYPE_VENUE, mVenue);
        }

        mFavView = (ImageView)findViewById(R.id.fav_indicator_view);
        mFavView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleVenueFav();

            }

        });

        // The star starts from whether the venue is already saved.
        Cursor cursor = getContentResolver().query(GigbeatContract.FavoriteVenues.CONTENT_URI,
                null, "venue_id=?", new String[] {mVenue.getVenueId()}, null);
        // The query runs on the main thread and only its row count is used. The cursor is closed
        // straight away.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                mFavView.setSelected(true);
            }
            cursor.close();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActivityHelper().setupSubActivity();
    }

    public void onClickTrackVenue(View v) {
    }

    public void toggleVenueFav() {
        // With a null listener, onPostExecute does no refresh and only logs the result.
        final CursorListener listener = null;
        StarAsyncTask task = new StarAsyncTask(this, mVenue, listener);

        // The star flips before the write runs, and the task's result only reaches the log.
        if (!mFavView.isSelected()) {
            mFavView.setSelected(true);
            task.execute(true);
        } else {
            mFavView.setSelected(false);
            task.execute(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (UIUtils.isHoneycomb()) {
            getMenuInflater().inflate(R.menu.events_menu_items, menu);
        } else {
            super.onCreateOptionsMenu(menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        if (item.getItemId() == R.id.menu_date) {
            Bundle args = new Bundle();
            args.putString("title", "Set a date range");
            args.putString("message", "Set the start date");
            // This activity is passed as the date listener, so the picked date comes back through
            // onDateSelected.
            displayDialog(516, args, this);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onCreateActionBarMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.events_menu_items, menu);

        return true;
    }

    @Override
    public void onDateSelected(String date) {
        // A null date or a missing fragment leaves the list as it is.
        if (date != null && mFragment != null) {
            mFragment.setTypeAndData(EventListFragment.TYPE_VENUE, mVenue, date);
        }
    }


    /**
     * Static, so it holds only the context, venue and listener handed to its constructor.
     */
    public static class StarAsyncTask extends AsyncTask<Boolean, Void, Boolean> {
        private Context mContext;
        private Venue mVenue;
        private CursorListener mListener;

        public StarAsyncTask(Context context, Venue venue, CursorListener listener) {
            mContext = context;
            mVenue = venue;
            mListener = listener;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // true inserts the favourite row and false deletes it. A failed insert falls through
            // both branches and returns false.
            if (params[0]) {
                ContentValues values = new ContentValues();
                values.put("display_name", mVenue.getDisplayName());
                values.put("city", mVenue.getCity());
                values.put("latitude", mVenue.getLatitude());
                values.put("longitude", mVenue.getLongitude());
                values.put("metro_id", mVenue.getMetroId());
                values.put("venue_id", mVenue.getVenueId());

                final Uri uri = mContext.getContentResolver().insert(
                        GigbeatContract.FavoriteVenues.CONTENT_URI, values);
                if (uri != null) {
                    // Notifying the favourites URI lets any observer of it reload.
                    mContext.getContentResolver().notifyChange(
                            GigbeatContract.FavoriteVenues.CONTENT_URI, null);
                    return true;
                }
            }
            if (!params[0]) {
                // Deletes by venue_id and sends the change notice even when no row matched. It
                // returns true only if a row was removed.
                int rows = mContext.getContentResolver().delete(
                        GigbeatContract.FavoriteVenues.CONTENT_URI,
                        "venue_id=?",
                        new String[] {
                            mVenue.getVenueId()
                        });

                mContext.getContentResolver().notifyChange(
                        GigbeatContract.FavoriteVenues.CONTENT_URI, null);
                if (rows > 0) {
                    return true;
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.d("Gigbeat", "result: " + result);
            if (mListener != null) {
                mListener.onNeedsRefresh();
            }
        }

    }
}
