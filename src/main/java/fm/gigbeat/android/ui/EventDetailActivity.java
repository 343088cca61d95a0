/*
 * Shows one event passed in the launching intent under "event": onCreate fills the date header and
 * hands the event to the artists and details fragments. onPostCreate and onCreateOptionsMenu query
 * the favorite-events provider to set the star's first state. The isFavorite field carries that
 * state into onOptionsItemSelected, which flips it and starts FavEventTask to insert or delete the
 * favorites row off the UI thread. The star has two forms: on Honeycomb and later it is a menu
 * item icon, and on earlier versions it is an action-bar button view taken from the activity
 * helper. setEventAndDisplay is public, so the shown event can be replaced and both fragments
 * reloaded.
 */
package fm.gigbeat.android.ui;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.api.android.plus.GooglePlus;
import com.google.api.android.plus.PlusOneButton;

import fm.gigbeat.android.R;
import fm.gigbeat.android.jni.NativeKeys;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.songkick.Event;
import fm.gigbeat.android.songkick.Venue;
import fm.gigbeat.android.util.AnalyticsUtils;
import fm.gigbeat.android.util.UIUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventDetailActivity extends BaseActivity {

	/**
	 * Event on display. It is null when the intent had no "event" extra, and then the display,
	 * favorite and share steps are skipped.
	 */
	private Event mEvent;
	private TextView mEventDateView;
	private Menu mMenu;
	/**
	 * Last known favorite state of mEvent. The provider queries set it to true when a row exists,
	 * and each star tap inverts it without waiting for the background write.
	 */
	private boolean isFavorite = false;
	private PlusOneButton mPlusOneButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_eventdetail);
		getActivityHelper().setupActionBar(
				getString(R.string.action_bar_title_event), 0);

        // Initializes the +1 library with the API key and client id returned by NativeKeys.
        GooglePlus.initialize(this, NativeKeys.getGoogleApiKey(), NativeKeys.getGoogleClientId());

		mEvent = getIntent().getParcelableExtra("event");

		// Page views are tracked only when both the event and its display name exist, under the
		// path "/EventDetails/" followed by the name.
		if (mEvent != null && mEvent.getDisplayName() != null) {
			AnalyticsUtils.getInstance(this).trackPageView(
					"/EventDetails/" + mEvent.getDisplayName());
		}

		// The header pattern is decoded once and tiled in both directions, so a small image fills
		// the date header at any size.
		Bitmap bg = BitmapFactory.decodeResource(getResources(),
				R.drawable.header_pattern_img);
		BitmapDrawable bgDrawable = new BitmapDrawable(getResources(), bg);
		bgDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

		View dateHeader = findViewById(R.id.event_date_header);
		if (dateHeader != null) {
			dateHeader.setBackgroundDrawable(bgDrawable);
		}
		
		if (mEvent != null) {
			setEventAndDisplay(mEvent);
		}

		// findFragmentById returns null when the current layout does not hold this fragment, so
		// each reload is guarded.
		EventArtistsFragment artistsFragment = (EventArtistsFragment) getSupportFragmentManager()
				.findFragmentById(R.id.event_artists_fragment);
		if (artistsFragment != null && mEvent != null) {
			Bundle args = new Bundle();
			args.putParcelable("event", mEvent);
			artistsFragment.reload(args);
		}

		EventDetailsFragment detailsFragment = (EventDetailsFragment) getSupportFragmentManager()
				.findFragmentById(R.id.event_details_fragment);
		if (detailsFragment != null && mEvent != null) {
			Bundle args = new Bundle();
			args.putParcelable("event", mEvent);

			// featuredClick is forwarded only when the extra is present; otherwise the fragment
			// keeps its own false default.
			if (getIntent().hasExtra("featuredClick")) {
				detailsFragment.setFeaturedClick(getIntent().getBooleanExtra(
						"featuredClick", false));
			}

			detailsFragment.reload(args);
		}

		NotificationManager notificationManager = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);
		// Cancels any notifications this app posted under ids 2 and 1 once the event screen opens.
		notificationManager.cancel(2);
		notificationManager.cancel(1);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getActivityHelper().setupSubActivity();

		// A row in the favorites provider with this event_id means the event is starred. The
		// cursor is closed at the end whether or not a star button exists.
		Cursor cur = null;
		if (mEvent != null) {
			cur = getContentResolver().query(GigbeatContract.FavoriteEvents.CONTENT_URI,
					new String[] { "event_id" },
					"event_id = ?",
					new String[] { mEvent.getId() }, null);
		}
		View starButton = getActivityHelper().getActionButton(
				R.id.menu_event_starred);
		if (starButton != null) {
			// A query returning zero rows leaves both the button and isFavorite unchanged. Only
			// the no-event case, where no query ran, clears them.
			if (cur != null) {
				if (cur.getCount() > 0) {
					starButton.setSelected(true);
					isFavorite = true;
				}
			} else {
				isFavorite = false;
				starButton.setSelected(false);
			}
		}
		if (cur != null) {
			cur.close();
		}
	}

	@Override
	public boolean onCreateActionBarMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.detail_menu_items, menu);
		mMenu = menu;
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Same favorites query as in onPostCreate, because the star can also be created through
		// this callback.
		Cursor cur = null;
		if (mEvent != null) {
			cur = getContentResolver().query(GigbeatContract.FavoriteEvents.CONTENT_URI,
					new String[] { "event_id" },
					"event_id = ?",
					new String[] { mEvent.getId() }, null);
		}
		// On Honeycomb and later the native action bar shows menu items, so the menu is inflated
		// here and the star icon is swapped. Earlier versions let the superclass build the menu
		// and select the helper's button view instead.
		if (UIUtils.isHoneycomb()) {
			getMenuInflater().inflate(R.menu.detail_menu_items, menu);

			if (cur != null) {
				if (cur.getCount() > 0) {
					menu.findItem(R.id.menu_event_starred).setIcon(
							R.drawable.ic_title_star_active);
					isFavorite = true;
				}
			}

			// The share intent given to the action-bar share provider links by event id. The share
			// menu handler below sends mEvent.getUri() instead. Without an event there is none.
			if (mEvent != null) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,
						"Check out: " + mEvent.getDisplayName());
				shareIntent.putExtra(Intent.EXTRA_TEXT, "http://concerts.example/c/"
						+ mEvent.getId());
				getActivityHelper().setShareActionIntent(menu, shareIntent);
			}
		} else {
			super.onCreateOptionsMenu(menu);
			View starButton = getActivityHelper().getActionButton(
					R.id.menu_event_starred);
			if (starButton != null) {
				if (cur != null) {
					if (cur.getCount() > 0) {
						starButton.setSelected(true);
						isFavorite = true;
					}
				}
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
		boolean handled = true;
		// Share is handled only when there is an event with a URI, and the star only when there is
		// an event. Otherwise the item falls through to the superclass.
		if (item.getItemId() == R.id.menu_share && mEvent != null && mEvent.getUri() != null) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					"Check out: " + mEvent.getDisplayName());
			intent.putExtra(android.content.Intent.EXTRA_TEXT, mEvent.getUri());
			AnalyticsUtils.getInstance(this).trackPageView(
					"/Events/" + mEvent.getDisplayName() + "/Share");
			startActivity(Intent.createChooser(intent, "Share via..."));

		} else if (item.getItemId() == R.id.menu_event_starred && mEvent != null) {

			// The task is told what to do from the state before the tap. For example, if
			// isFavorite is false, execute(true) inserts the row, the star turns active and
			// isFavorite becomes true.
			FavEventTask task = new FavEventTask(this, mEvent);
			if (isFavorite) {
				task.execute(false);
			} else {
				task.execute(true);
			}

			// The star is switched right away, before the background write finishes.
			if (UIUtils.isHoneycomb()) {
				if (isFavorite) {
					item.setIcon(R.drawable.ic_title_star_inactive);
				} else {
					item.setIcon(R.drawable.ic_title_star_active);
				}
			} else {
				View starButton = getActivityHelper().getActionButton(
						R.id.menu_event_starred);
				if (starButton != null) {
					if (isFavorite) {
						starButton.setSelected(false);
					} else {
						starButton.setSelected(true);
					}
				}
			}

			if (isFavorite) {
				isFavorite = false;
			} else {
				isFavorite = true;
			}
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	public Event getEvent() {
		return mEvent;
	}

	/**
	 * Replaces mEvent, formats the four date views, wires the calendar button and reloads both
	 * fragments. The event must be non-null with a date and a venue, and the layout must contain
	 * btn_calendar_add, because none of these are null-checked.
	 */
	public void setEventAndDisplay(Event event) {
		mEvent = event;

		View dateHeader = findViewById(R.id.event_date_header);
		if (dateHeader != null) {
			// Patterns follow the default locale: MMM gives the abbreviated month name, dd a
			// two-digit day such as 05, and EEEE the full weekday name.
			final SimpleDateFormat sdfMonth = new SimpleDateFormat("MMM");
			final SimpleDateFormat sdfDay = new SimpleDateFormat("dd");
			final SimpleDateFormat sdfYear = new SimpleDateFormat("yyyy");
			final SimpleDateFormat sdfDayOfWeek = new SimpleDateFormat("EEEE");
			// Typefaces are loaded from the assets on every call. Medium is used for month and
			// year, Light for day and weekday.
			final Typeface tfRobotoMed = Typeface.createFromAsset(getAssets(),
					"fonts/Roboto-Medium.ttf");
			final Typeface tfRobotoLight = Typeface.createFromAsset(getAssets(),
					"fonts/Roboto-Light.ttf");

			TextView monthView = (TextView) findViewById(R.id.event_month_view);
			monthView.setTypeface(tfRobotoMed);
			monthView.setText(sdfMonth.format(mEvent.getDate()));

			TextView dayView = (TextView) findViewById(R.id.event_day_view);
			dayView.setTypeface(tfRobotoLight);
			dayView.setText(sdfDay.format(mEvent.getDate()));

			TextView yearView = (TextView) findViewById(R.id.event_year_view);
			yearView.setTypeface(tfRobotoMed);
			yearView.setText(sdfYear.format(mEvent.getDate()));

			TextView dayOfWeekView = (TextView) findViewById(R.id.event_day_of_week_view);
			dayOfWeekView.setTypeface(tfRobotoLight);
			dayOfWeekView.setText(sdfDayOfWeek.format(mEvent.getDate()));
		}

		View calendarButton = findViewById(R.id.btn_calendar_add);
		calendarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the calendar's edit screen through the calendar event item type. Begin and
				// end are both the event timestamp in milliseconds, so the entry has zero length.
				// The description is the venue name, a space and the event URI.
				Intent i = new Intent(Intent.ACTION_EDIT);
				i.setType("vnd.android.cursor.item/event");
				i.putExtra("title", mEvent.getDisplayName());
				i.putExtra("description", mEvent.getVenue().getDisplayName()
						+ " " + mEvent.getUri());
				i.putExtra("beginTime", mEvent.getDate().getTime());
				i.putExtra("endTime", mEvent.getDate().getTime());
				i.putExtra("eventLocation", mEvent.getVenue().getDisplayName());
				startActivity(i);
			}
		});

		EventArtistsFragment artistsFragment = (EventArtistsFragment) getSupportFragmentManager()
				.findFragmentById(R.id.event_artists_fragment);
		if (artistsFragment != null) {
			Bundle args = new Bundle();
			args.putParcelable("event", mEvent);
			artistsFragment.reload(args);
		}

		EventDetailsFragment detailsFragment = (EventDetailsFragment) getSupportFragmentManager()
				.findFragmentById(R.id.event_details_fragment);
		if (detailsFragment != null) {
			Bundle args = new Bundle();
			args.putParcelable("event", mEvent);

			if (getIntent().hasExtra("featuredClick")) {
				detailsFragment.setFeaturedClick(getIntent().getBooleanExtra(
						"featuredClick", false));
			}

			detailsFragment.reload(args);
		}
	}
	
	/**
	 * Holds the activity only through a WeakReference, so a pending task does not keep it alive.
	 * If the context is gone before the write, nothing is written and the result is false.
	 */
	static class FavEventTask extends AsyncTask<Boolean, Void, Boolean> {
		private boolean mFav = false;
		private WeakReference<Context> mContextRef;
		private Event mEvent;

		public FavEventTask(Context context, Event event) {
			mContextRef = new WeakReference<Context>(context);
			mEvent = event;
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// params[0] = true = favorite, false = unfavorite
			mFav = params[0];

			if (mFav) {
				// Scalar columns are put first, and venue and performers are stored as JSON text
				// columns.
				ContentValues values = new ContentValues();
				values.put("display_name", mEvent
						.getDisplayName());
				values.put("event_id", mEvent.getId());
				values.put("event_uri", mEvent.getUri());
				values.put("event_type", mEvent.getType());
				values.put("event_date", mEvent.getDate().getTime());
				Venue venue = mEvent.getVenue();
				// On a JSONException the error is logged and the insert still runs. A failure
				// while building the venue leaves out both venue and performers; a failure in the
				// artist loop keeps venue but leaves out performers.
				try {
					JSONObject venueObject = new JSONObject();
					venueObject.put("display_name",
							venue.getDisplayName());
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
						Artist artist = artists[i];
						JSONObject artistObject = new JSONObject();
						artistObject.put("display_name",
								artist.getDisplayName());
						artistObject.put("avatar_url",
								artist.getAvatarUrl());
						artistObject.put("billing_index",
								artist.getBillingIndex());
						artistObject.put("id", artist.getId());
						// on_tour holds the tour-end time in milliseconds, or 0 when the artist
						// has none.
						if (artist.getOnTourUntil() != null) {
							artistObject.put("on_tour", artist
									.getOnTourUntil().getTime());
						} else {
							artistObject.put("on_tour", 0);
						}
						arr.put(artistObject);
					}
					values.put("performers", arr.toString());

				} catch (JSONException e) {
					Log.e("Gigbeat",
							"Error saving event: " + e.toString());
				}

				Context context = mContextRef.get();
				if (context != null) {
					Uri uri = context.getContentResolver().insert(
							GigbeatContract.FavoriteEvents.CONTENT_URI, values);
					// Insert counts as success only when the provider returns a row URI, and
					// delete only when at least one row was removed.
					if (uri != null) {
						return true;
					}
				}
				return false;

			} else {
				Context context = mContextRef.get();
				if (context != null) {
					int deleted = context.getContentResolver().delete(
							GigbeatContract.FavoriteEvents.CONTENT_URI,
							"event_id=?",
							new String[] { mEvent.getId() });
					if (deleted > 0) {
						return true;
					}
				}
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean savedOrDeleted) {
		}
	}
}
