/*
 * Shows the screen reached after a successful check-in and stores that check-in on the device.
 * onCreate reads the event and the check-in JSON text from the launching intent, titles the
 * upcoming list with the venue, and points the list fragment at that venue. It then starts
 * CheckinCreateTask with the check-in text. The task flattens the event into one ContentValues
 * row, with venue and performers packed as JSON text, and inserts it through the content resolver.
 */
package fm.gigbeat.android.ui;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.songkick.Event;
import fm.gigbeat.android.util.AnalyticsUtils;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity displayed when a Foursquare check in was successful.
 *
 */
public class CheckedInActivity extends BaseActivity {

	/**
	 * Must be present in the intent under "event": onCreate reads its venue, and the task reads
	 * its fields, with no null check.
	 */
	private Event mEvent;
	
	private String mCheckin;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_checkedin);
		getActivityHelper().setupActionBar(getString(R.string.action_bar_title_checkedin), 0);
		
		TextView titleView = (TextView)findViewById(R.id.upcoming_subtitle);
		titleView.setText(getString(R.string.upcoming_events));
		
        Typeface tfGigbeat = Typeface.createFromAsset(
                getAssets(), "fonts/gigbeat.ttf");
        TextView checkedInView = (TextView)findViewById(R.id.checkin_label);
        checkedInView.setTypeface(tfGigbeat);
        
		mEvent = getIntent().getParcelableExtra("event");
		mCheckin =  getIntent().getStringExtra("checkin");
		EventListFragment fragment = (EventListFragment)getSupportFragmentManager().findFragmentById(R.id.upcoming_events_fragment);
		
        // The suffix is skipped only when the venue name equals "unknown venue" ignoring case;
        // e.g. a venue named "UNKNOWN VENUE" leaves the plain upcoming-events title.
        if (!mEvent.getVenue().getDisplayName().equalsIgnoreCase("unknown venue")) {
        	titleView.setText(getString(R.string.upcoming_events) + " at " + mEvent.getVenue().getDisplayName());
        }
        
		// When the layout holds no such fragment the list stays unset, but the check-in below is
		// still stored.
		if (fragment != null) {
			fragment.setTypeAndData(EventListFragment.TYPE_VENUE, mEvent.getVenue());
		}
		CheckinCreateTask task = new CheckinCreateTask(this, mEvent);
		task.execute(mCheckin);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		getActivityHelper().setupSubActivity();
	}
	
	@Override
	public boolean onCreateActionBarMenu(Menu menu) {

		return false;
	}
	
	/**
	 * Helper task to add the most recent checkin to the content provider.
	 */
	static class CheckinCreateTask extends AsyncTask<String, Void, Boolean> {
		/**
		 * Weak so a pending task does not keep the activity alive; if it is gone before the
		 * background step starts, nothing is inserted and the result is false.
		 */
		private final WeakReference<Context> mContextRef;
		private Event mEvent;
		
		public CheckinCreateTask(Context context, Event event) {
			mContextRef = new WeakReference<Context>(context);
			mEvent = event;
		}

		@Override
		protected Boolean doInBackground(final String... checkins) {
			final Context context = mContextRef.get();
			if (context == null) {
				return false;
			}
			
			try {
				
				ContentValues values = new ContentValues();
				values.put("event_id", mEvent.getId());
				values.put("event_date", mEvent.getDate().getTime());
				values.put("event_type", mEvent.getType());
				values.put("event_uri", mEvent.getUri());
				values.put("display_name", mEvent.getDisplayName());
				values.put("checkin_data", checkins[0]);
				
				// Venue fields become one JSON object whose text fills the single "venue" column;
				// performers are packed the same way into "performers" below.
				JSONObject venue = new JSONObject();
				venue.put("display_name", mEvent.getVenue().getDisplayName());
				venue.put("venue_id", mEvent.getVenue().getVenueId());
				venue.put("metro_id", mEvent.getVenue().getMetroId());
				venue.put("lat", mEvent.getVenue().getLatitude());
				venue.put("lng", mEvent.getVenue().getLongitude());
				venue.put("city", mEvent.getVenue().getCity());
				venue.put("country", mEvent.getVenue().getCountry());
				
				values.put("venue", venue.toString());
				
				JSONArray artists = new JSONArray();
				Artist[] performers = mEvent.getPerformers();
				for (int i = 0; i < performers.length; i++) {
					Artist a = performers[i];
					
					JSONObject o = new JSONObject();
					o.put("display_name", a.getDisplayName());
					o.put("id", a.getId());
					o.put("avatar_url", a.getAvatarUrl());
					o.put("billing_index", a.getBillingIndex());
					// A missing tour end is written as 0, so every performer object carries the
					// same five keys.
					if (a.getOnTourUntil() != null) {
						o.put("on_tour_until", a.getOnTourUntil().getTime());
					} else {
						o.put("on_tour_until", 0);
					}
					artists.put(o);
				}
				values.put("performers", artists.toString());
				
				// A null Uri from the insert turns into a false result.
				Uri uri = context.getContentResolver().insert(GigbeatContract.EventCheckins.CONTENT_URI, values);
				
				// Analytics is recorded once the insert call returns, whether or not it produced a
				// row Uri.
				AnalyticsUtils.getInstance(context).trackVariable(4, "checkins", mEvent.getId());
				
				return uri != null;
			
			} catch (JSONException e) {
				// Any JSON error only logs a warning; nothing is inserted and false is returned.
				Log.w("Gigbeat", "Invalid JSON model: " + e.toString());				
			}
			
			return false;
			
		}

		@Override
		protected void onPostExecute(final Boolean result) {

		}
		
	}
}
