/*
 * Shows one upcoming favorite event at a time on a home screen widget and lets the user step
 * through the events or open one. Each update request starts UpdateService, which keeps one cursor
 * over favorite events dated after the last 24 hours, oldest first. The service listens for
 * content changes and for the widget's next and open broadcasts. Start commands, data changes and
 * next taps all rebuild the views from the cursor's current row and push them to every instance of
 * the widget. Opening rebuilds an Event from that row and launches the detail screen.
 */
package fm.gigbeat.android.receiver;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import fm.gigbeat.android.R;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.songkick.Event;
import fm.gigbeat.android.songkick.Venue;
import fm.gigbeat.android.ui.BeamableEventDetailActivity;
import fm.gigbeat.android.ui.EventDetailActivity;
import fm.gigbeat.android.util.UIUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesWidget extends AppWidgetProvider {

	/**
	 * Both actions are matched by string in the service's receiver, so the widget's pending
	 * intents carry only an action and no component.
	 */
	public static final String ACTION_NEXT = "fm.gigbeat.android.action.NEXT";

	public static final String ACTION_OPEN = "fm.gigbeat.android.action.OPEN";

	/**
	 * The passed widget ids are not used: the service later updates all instances by component
	 * name.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// To prevent any ANR timeouts, we perform the update in a service
		context.startService(new Intent(context, UpdateService.class));
	}

	/**
	 * Class that extends a service that will perform the layout of the widget.
	 * 
	 */
	public static class UpdateService extends Service {

		/**
		 * Positioned on the event the widget shows; buildUpdate, moveToNext and launchGig all read
		 * the current row, so moving it is what changes the shown and opened event. Null if the
		 * query returned no cursor.
		 */
		private Cursor mCursor;

		/**
		 * The Handler binds to the looper of the thread constructing the service, so onChange runs
		 * on that thread.
		 */
		ContentObserver mObserver = new ContentObserver(new Handler()) {
			@Override
			public boolean deliverSelfNotifications() {
				return super.deliverSelfNotifications();
			}

			@Override
			public void onChange(boolean selfChange) {
				// requery reruns the original query with its original selection arguments, and
				// moving to the first row resets the widget to the earliest event after any edit.
				mCursor.requery();
				mCursor.moveToFirst();

				RemoteViews updateViews = buildUpdate(UpdateService.this);

				ComponentName thisWidget = new ComponentName(UpdateService.this, FavoritesWidget.class);
				AppWidgetManager manager = AppWidgetManager.getInstance(UpdateService.this);
				manager.updateAppWidget(thisWidget, updateViews);
			}
		};

		/**
		 * Registered in onCreate and unregistered in onDestroy; it receives the broadcasts fired
		 * by the widget's next button and event area.
		 */
		protected BroadcastReceiver mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// The two actions are distinct strings, so each broadcast either steps or opens,
				// never both.
				if (intent.getAction().equals(ACTION_NEXT)) {
					moveToNext();
				}

				if (intent.getAction().equals(ACTION_OPEN)) {
					launchGig();
				}
			}
		};

		@Override
		public void onCreate() {
			super.onCreate();

			// Register a receiver
			IntentFilter commandFilter = new IntentFilter();
			commandFilter.addAction(ACTION_NEXT);
			commandFilter.addAction(ACTION_OPEN);
			registerReceiver(mReceiver, commandFilter);

			// Favorite events from one day ago onwards
			String selection = "event_date > ?";
			String sortOrder = "event_date ASC";
			// The cutoff is now minus 86,400,000 ms (60 * 60 * 24 * 1000), so an event stays
			// listed until one day after its event_date.
			mCursor = getContentResolver().query(GigbeatContract.FavoriteEvents.CONTENT_URI, Query.PROJECTION, selection,
					new String[] { String.valueOf(System.currentTimeMillis() - (60 * 60 * 24 * 1000)) }, sortOrder);

			if (mCursor != null) {
				// Steps from before-first onto the first row, which buildUpdate reads directly; on
				// an empty result getCount() is zero and buildUpdate shows the empty view.
				mCursor.moveToNext();
			}

			// Register content observer
			getContentResolver().registerContentObserver(GigbeatContract.FavoriteEvents.CONTENT_URI, true, mObserver);

		}

		@Override
		public void onDestroy() {
			if (mCursor != null) {
				mCursor.close();
			}

			// A failure in either unregister call is only logged as a warning.
			try {
				getContentResolver().unregisterContentObserver(mObserver);
				unregisterReceiver(mReceiver);
			} catch (Exception e) {
				Log.w("Gigbeat", "Receiver not registered.");
			}
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			// Build the widget update for today
			RemoteViews updateViews = buildUpdate(UpdateService.this);

			// Push update for this widget to the home screen
			ComponentName thisWidget = new ComponentName(UpdateService.this, FavoritesWidget.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(UpdateService.this);

			if (updateViews != null) {
				manager.updateAppWidget(thisWidget, updateViews);
			}

			// START_STICKY asks the system to recreate the service after it is killed, which
			// reruns onCreate and therefore the query and the registrations.
			return START_STICKY;
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		/**
		 * Builds an update for the next upcoming performance
		 * 
		 * @param context
		 *            The application context
		 * @return The fully-formed {@link RemoteViews} for the AppWidget layout
		 */
		public RemoteViews buildUpdate(Context context) {

			// A new RemoteViews is built on every call, and each branch below makes exactly one of
			// container and empty_view visible.
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_favorites);

			if (mCursor == null) {
				views.setViewVisibility(R.id.container, View.GONE);
				views.setViewVisibility(R.id.empty_view, View.VISIBLE);
			} else {
				if (mCursor.getCount() == 0) {
					views.setViewVisibility(R.id.container, View.GONE);
					views.setViewVisibility(R.id.empty_view, View.VISIBLE);
				} else {
					views.setViewVisibility(R.id.container, View.VISIBLE);
					views.setViewVisibility(R.id.empty_view, View.GONE);

					// Performers is a JSON array. Its first element is taken as the headliner, and
					// that element's id keys the thumbnail lookup and decides whether the event is
					// shown at all.
					String performers = mCursor.getString(Query.PERFORMERS);
					String id = null;

					if (performers != null) {
						try {
							// Get headliner (by default)
							final JSONArray artists = new JSONArray(performers);

							// An empty array throws here, which leaves id null so that the card
							// falls back to the empty view.
							final JSONObject artist = artists.getJSONObject(0);
							Log.d("Gigbeat", "Headliner: " + artist.toString());
							id = artist.getString("id");
							String name = artist.getString("display_name");

							views.setTextViewText(R.id.title_view, name);
						} catch (JSONException e) {
							Log.w("Gigbeat", "Bad JSON model: " + e.toString());
						}
					}
					
					try {
						String venue = mCursor.getString(Query.VENUE);
						// A missing venue is read as "null", which fails to parse like bad JSON.
						final JSONObject vJson = new JSONObject(String.valueOf(venue));

						// A venue literally named "unknown venue" in any case hides the venue
						// line; a bad or missing venue JSON is ignored and leaves the text fields
						// unchanged. The home screen reapplies updates to the card it shows, so a
						// real venue makes the line visible again.
						if (!vJson.getString("display_name").equalsIgnoreCase("unknown venue")) {
							views.setTextViewText(R.id.venue_view, vJson.getString("display_name"));
							views.setViewVisibility(R.id.venue_view, View.VISIBLE);
						} else {
							views.setViewVisibility(R.id.venue_view, View.GONE);
						}
						
						String city = vJson.optString("city");
						views.setTextViewText(R.id.city_view, city);
					} catch (JSONException ex) {}


					// Without a headliner id there is no thumbnail key, so the whole event is
					// hidden even if the title and venue were already set.
					if (id == null) {
						// We have to bail.
						views.setViewVisibility(R.id.container, View.GONE);
						views.setViewVisibility(R.id.empty_view, View.VISIBLE);
					} else {
						long date = mCursor.getLong(Query.EVENT_DATE);
						Date start = new Date(date);

						// "MMM dd" gives the short month name and a two-digit day, in the default
						// locale and time zone; day 5 prints as 05.
						SimpleDateFormat format = new SimpleDateFormat("MMM dd");
						String formattedDate = format.format(start);

						// Show the event date
						views.setTextViewText(R.id.date_view, formattedDate);

						// Set up the next event button
						Intent intent = new Intent();
						intent.setAction(ACTION_NEXT);
						// Both pending intents use request code 0 and stay distinct only because
						// their actions differ. Flags 0 reuse any existing matching pending
						// intent.
						PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
						views.setOnClickPendingIntent(R.id.control_next, pendingIntent);

						Intent openIntent = new Intent();
						openIntent.setAction(ACTION_OPEN);
						PendingIntent openPendingIntent = PendingIntent.getBroadcast(this, 0, openIntent, 0);
						views.setOnClickPendingIntent(R.id.event_container, openPendingIntent);

						// Query the image cache to get the thumbnail
						Cursor cursor = getContentResolver().query(GigbeatContract.ImageCache.CONTENT_URI,
								new String[] { "cache_uri" }, "cache_id = ?",
								new String[] { id }, null);
						// The image cache is keyed by artist id. The first matching row's
						// cache_uri is read as a file path and decoded straight into the
						// thumbnail.
						if (cursor != null) {
							if (cursor.moveToNext()) {

								String uri = cursor.getString(0);
								if (uri != null) {
									Bitmap thumbnail = BitmapFactory.decodeFile(uri);

									views.setImageViewBitmap(R.id.thumbnail_view, thumbnail);
								}
							}
						}

						if (cursor != null) {
							cursor.close();
						}
					}

				}
			}

			return views;
		}
		
		protected void moveToNext() {
			mCursor.moveToNext();

			// Wrap around to the first event after the last one
			if (mCursor.isAfterLast()) {
				// With 3 rows, stepping from position 2 lands on 3, which is after the last row,
				// and move(-3) returns to position 0.
				int skip = 0 - mCursor.getCount();
				mCursor.move(skip);
			}

			// The new views go to every instance of the widget, so all instances step together.
			ComponentName thisWidget = new ComponentName(UpdateService.this, FavoritesWidget.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(UpdateService.this);
			manager.updateAppWidget(thisWidget, buildUpdate(UpdateService.this));
		}
		
		/**
		 * Builds an Event from the same current row that buildUpdate reads and opens it. On Ice
		 * Cream Sandwich and later it uses the beamable detail screen.
		 */
		protected void launchGig() {
			Intent intent;

			if (UIUtils.isIceCreamSandwich()) {
				intent = new Intent(UpdateService.this, BeamableEventDetailActivity.class);
			} else {
				intent = new Intent(UpdateService.this, EventDetailActivity.class);
			}
			
			final Event event = new Event();
			event.setDisplayName(mCursor.getString(Query.DISPLAY_NAME));
			event.setDate(new Date(mCursor.getLong(Query.EVENT_DATE)));
			event.setId(mCursor.getString(Query.EVENT_ID));
			event.setUri(mCursor.getString(Query.EVENT_URI));
			event.setType(mCursor.getInt(Query.EVENT_TYPE));
			
			// Rebuild the venue and artist objects from their stored JSON
			try {
				// If the venue fails to parse, the error is logged and the event is launched
				// without a venue.
				final JSONObject vJson = new JSONObject(String.valueOf(mCursor.getString(Query.VENUE)));
				
				final Venue v = new Venue();
				v.setDisplayName(vJson.getString("display_name"));
				v.setCity(vJson.optString("city", null));
				
				if (vJson.has("country")) {
					v.setCountry(vJson.getString("country"));
				}
				
				// city, lat, lng and metro_id may be missing; the venue is then launched without them.
				v.setLatitude(vJson.optString("lat", null));
				v.setLongitude(vJson.optString("lng", null));
				
				if (vJson.has("venue_id")) {
					v.setVenueId(vJson.getString("venue_id"));
				}
				
				v.setMetroId(vJson.optString("metro_id", null));

				event.setVenue(v);
			} catch (JSONException e) {
				Log.e("Gigbeat", "Error building venue object for event: " + e.toString());
			}
			
			try {
				// Now load all of the performers
				final JSONArray artists = new JSONArray(String.valueOf(mCursor.getString(Query.PERFORMERS)));
				
				final int size = artists.length();
				
				final Artist[] artistList = new Artist[size];
				
				for (int i = 0; i < size; i++) {
					final JSONObject aJson = artists.getJSONObject(i);
					final Artist a = new Artist();
					a.setDisplayName(aJson.getString("display_name"));
					a.setId(aJson.getString("id"));
					
					if (aJson.has("avatar_url")) {
						a.setAvatarUrl(aJson.getString("avatar_url"));
					}
					
					if (aJson.has("on_tour")) {
						// on_tour is read as epoch milliseconds.
						a.setOnTourUntil(new Date(aJson.getLong("on_tour")));
					}
					
					if (aJson.has("billing_index")) {
						a.setBillingIndex(aJson.getInt("billing_index"));
					}
					
					artistList[i] = a;
				}
				
				event.setPerformers(artistList);
				
			} catch (JSONException e) {
				Log.e("Gigbeat", "Error building artist object for event: " + e.toString());
			}

			intent.putExtra("event", event);
			// NEW_TASK is required because the activity is started from a service, which has no
			// task of its own.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}

		/**
		 * Each constant is an index into PROJECTION and must match its column's position there;
		 * for example VENUE = 2 reads "venue".
		 */
		public interface Query {
			int EVENT_TYPE = 0;
			int DISPLAY_NAME = 1;
			int VENUE = 2;
			int EVENT_ID = 3;
			int EVENT_URI = 4;
			int EVENT_DATE = 5;
			int PERFORMERS = 6;

			String[] PROJECTION = { "event_type", "display_name", "venue",
					"event_id", "event_uri", "event_date",
					"performers" };
		}

	}

}
