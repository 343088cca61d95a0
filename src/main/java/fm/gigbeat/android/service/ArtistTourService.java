/*
 * Checks Songkick for upcoming shows by the stored artists, or by one requested artist, in the
 * user's favorite metro areas, and posts a notification about newly found events. Each start
 * command runs mRunnable on a new thread. It loads the favorite cities, picks the artists to
 * check, and then stepThroughArtists queries each artist's calendar page by page, flags matching
 * artist rows in the provider, and lets notifyNewEventsInArea build one notification. When no
 * favorite city is stored, the work continues from onLocationChanged through mGpsRunnable, and
 * mGpsKiller stops the service after a timeout. The artist, city and event collections are shared
 * between these threads and are changed only under the service's own monitor.
 */
package fm.gigbeat.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import fm.gigbeat.android.R;
import fm.gigbeat.android.jni.NativeKeys;
import fm.gigbeat.android.location.LastLocationFinder;
import fm.gigbeat.android.net.HttpResponseException;
import fm.gigbeat.android.net.HttpUtils;
import fm.gigbeat.android.parser.SongkickParser;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.songkick.Event;
import fm.gigbeat.android.ui.EventDetailActivity;
import fm.gigbeat.android.ui.EventNotifActivity;
import fm.gigbeat.android.ui.RecentArtistActivity;
import fm.gigbeat.android.util.NetworkUtils;
import fm.gigbeat.android.util.PlatformFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Work begins in onStartCommand, which hands each intent to a worker thread; the class also
 * implements LocationListener so mFinder can deliver position fixes to onLocationChanged.
 */
public class ArtistTourService extends Service implements LocationListener {

	/**
	 * The %s is replaced by the Songkick artist id in searchEventsForArtist; the API key and page
	 * number go in the request parameters.
	 */
	private static final String URI = "https://api.songkick.com/api/3.0/artists/%s/calendar.json";
	/**
	 * Songkick metro area ids that count as the area; an event matches when its venue's metro id
	 * is in this list.
	 */
	private List<String> mFavoriteCities = new ArrayList<String>();
	/**
	 * Songkick artist ids to scan: every stored artist on a full check, or the one requested
	 * artist.
	 */
	private List<String> mFavoriteArtists = new ArrayList<String>();
	/**
	 * Events in a favorite city whose id is larger than the last one reported for their artist;
	 * these feed the notification.
	 */
	private List<Event> mEventsInArea = new ArrayList<Event>();
	/**
	 * Artist ids with at least one event in a favorite city; the contains() checks keep each id
	 * once, and the list's size picks the notification style.
	 */
	private List<String> mArtistsInArea = new ArrayList<String>();
	private HashMap<String, String> mArtistNames = new HashMap<String, String>();
	private NotificationManager mNotifManager;
	private LastLocationFinder mFinder;
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Latest fix from onLocationChanged, read by mGpsRunnable on its own thread.
	 */
	protected Location mLocation;
	/**
	 * When set, mGpsRunnable repeats the Wi-Fi-only check before it queries.
	 */
	protected boolean mIsSingleRequest = false;
	/**
	 * When true, events count even if no artist row was updated, and the notification takes the
	 * artist name from the intent.
	 */
	protected boolean mListeningToTunes = false;
	/**
	 * Set by buildFavoriteCities when no favorite city is stored; while true, mRunnable leaves
	 * stopping the service to mGpsRunnable, mGpsKiller or stepThroughArtists.
	 */
	protected boolean mIsUsingGps = false;
	protected Intent mIntent;
	/**
	 * A Handler built with no looper argument binds to the thread that constructs the service, so
	 * runnables posted here run there and not on a worker.
	 */
	protected Handler mHandler = new Handler();
	/**
	 * An 'id' extra checks one known artist, and a name alone is first resolved through
	 * getArtistId. With neither, or after a failed lookup, every stored artist is scanned, unless
	 * the Wi-Fi-only preference is on and Wi-Fi is down.
	 */
	protected Runnable mRunnable = new Runnable() {
		
		@Override
		public void run() {
			try {
				String id = mIntent.getStringExtra("id");
				String name = mIntent.getStringExtra("artist");
				if (mIntent.hasExtra("isListeningToMusic")) {
					mListeningToTunes = mIntent.getBooleanExtra("isListeningToMusic", false);
				}
			
				// This must run first: it fills mFavoriteCities and, when none are stored,
				// switches to location lookup, which decides whether this thread or mGpsRunnable
				// does the scan.
				buildFavoriteCities();
				Log.d("Gigbeat", "Artist tour id: " + id);
				if (id == null && name != null) {
					id = getArtistId(name);
				}
				if (id == null) {
					// This is a request to check everything
					boolean wifiOnly = PreferenceManager.getDefaultSharedPreferences(ArtistTourService.this).getBoolean("preference_sync_wifi", false);
					if (wifiOnly && !NetworkUtils.isConnectedToWiFi(ArtistTourService.this)) {
						// This return leaves run before the stopSelf check at its end.
						return;
					}
					buildArtistList();
				} else {
					// This is a request to find tour dates for a single artist
					if (name == null) {
						// The name comes from the stored row with this Songkick id and stays null
						// if no such row exists.
						Cursor cur = getContentResolver().query(GigbeatContract.Artists.CONTENT_URI, new String[] {"name"}, "songkick_id = ?", new String[] {id},  null);
						if (cur != null && cur.moveToNext()) {
							name = cur.getString(0);
						}
						if (cur != null) {
							cur.close();
						}
					}
					mIsSingleRequest = true;
					// This uses the same monitor as stepThroughArtists, so the collections can't
					// change while a location-triggered scan iterates them.
					synchronized (ArtistTourService.this) {
						mFavoriteArtists.add(id);
						mArtistNames.put(id, name);
					}
				}
				// With no city yet, the scan waits for a location update to supply one through
				// mGpsRunnable.
				if (mFavoriteCities.size() > 0) {
					stepThroughArtists();
				} 
			} catch (Exception e) {
				Log.e("Gigbeat", "Exception looking for artists in area: " + e.toString());
			}
			// While waiting on a location, the service has to stay alive for onLocationChanged.
			if (!mIsUsingGps) {
				stopSelf();
			}
		}
	};
	
	/**
	 * Runs on a new thread for each location update. It turns mLocation into a Songkick metro area
	 * id, adds that id as a favorite city for this run, then scans and stops the service.
	 */
	protected Runnable mGpsRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Let's consider whether or not we want to search for the new artist
			if (mIsSingleRequest) {
				 boolean wifiOnly = PreferenceManager.getDefaultSharedPreferences(ArtistTourService.this).getBoolean("preference_sync_wifi", false);
				 if (wifiOnly && !NetworkUtils.isConnectedToWiFi(ArtistTourService.this)) {
					try {
						mFinder.cancel();
					} catch (Exception e) {
						Log.w("Gigbeat", "Excepting canceling finder..." + e.toString());
					}
					return;
				}
			}
			try {
				Bundle params = new Bundle();
				params.putString("apikey", NativeKeys.getSongkickKey());
				// Songkick's location search takes coordinates as 'geo:lat,lng', and only the
				// first result's metro area is used.
				String loc = "geo:" + mLocation.getLatitude() + "," + mLocation.getLongitude();
				params.putString("location", loc);
				String result = HttpUtils.openUrl("https://api.songkick.com/api/3.0/search/locations.json", 1, params);
				if (result != null) {
					JSONObject metroObj = new JSONObject(result);
					JSONArray resultsArray = metroObj.getJSONObject("resultsPage").getJSONObject("results").getJSONArray("location");
					if (resultsArray.length() > 0) {
						JSONObject singleResult = resultsArray.getJSONObject(0);
						JSONObject metroAreaObj = singleResult.getJSONObject("metroArea");
						synchronized (ArtistTourService.this) {
							mFavoriteCities.add(metroAreaObj.getString("id"));
						}
					}
				} 
			} catch (HttpResponseException e) {
				Log.e("Gigbeat", "Network error: " + e.toString());
			} catch (JSONException e) {
				Log.e("Gigbeat", "Error getting location: " + e.toString());
			}
			// Step through the list of all artists/bands to see what's going on in the area
			stepThroughArtists();
			stopSelf();
		}
	};
	
	/**
	 * Posted by buildFavoriteCities with a delay of 45000 ms (45 seconds); it stops the service
	 * whether or not a location arrived.
	 */
	protected Runnable mGpsKiller = new Runnable() {
		
		@Override
		public void run() {
			// Give up on the location finder after the timeout
			Log.d("Gigbeat", "Killing the GPS....");
			try {
				mFinder.cancel();
			} catch (Exception e) {
				Log.w("Gigbeat", "Error canceling the location finder: " + e.toString());
			}
			stopSelf();
		}
	};

	/**
	 * mFinder comes from PlatformFactory and has to exist before any start command, since
	 * buildFavoriteCities and onDestroy use it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		mNotifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mFinder = PlatformFactory.getLastLocationFinder(this);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public void onDestroy() {
		try {
			mFinder.cancel();
		} catch (Exception e) {
			Log.e("Gigbeat", "Error stopping finder: " + e.toString());
		}
	}

	/**
	 * Each start runs mRunnable on a fresh thread, which keeps the network calls off the main
	 * thread; the worker starts even after the stopSelf call above. START_STICKY asks the system
	 * to recreate the service if it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!NetworkUtils.isConnectedToNetwork(this)){
			stopSelf();
		}

		mIntent = intent;
		
		Thread thr = new Thread(mRunnable);
		thr.start();
		return Service.START_STICKY;
	}
	
	/**
	 * Loads metro_id values from the favorite-cities provider. If there are none, it registers
	 * this service for location updates and arms mGpsKiller. If the finder already knows a
	 * location, it resolves that location to a metro area at once.
	 */
	private synchronized void buildFavoriteCities() {
		Cursor cur = getContentResolver().query(GigbeatContract.FavoriteCities.CONTENT_URI, null, null, null, null);

		if (cur != null) {
			while (cur.moveToNext()) {
				mFavoriteCities.add(cur.getString(cur.getColumnIndex("metro_id")));
			}
		}
		
		if (mFavoriteCities.size() <= 0) {
			mIsUsingGps = true;

			mFinder.setChangedLocationListener(this);
			Location lastLocation = mFinder.getLastBestLocation(25, 0L);
			
			mHandler.postDelayed(mGpsKiller, 45000);

			if (lastLocation != null) {
				try {
					Bundle params = new Bundle();
					params.putString("apikey", NativeKeys.getSongkickKey());
					String loc = "geo:" + lastLocation.getLatitude() + "," + lastLocation.getLongitude();
					params.putString("location", loc);
					String result = HttpUtils.openUrl("https://api.songkick.com/api/3.0/search/locations.json", 1, params);
					if (result != null) {
						JSONObject metroObj = new JSONObject(result);
						JSONArray resultsArray = metroObj.getJSONObject("resultsPage").getJSONObject("results").getJSONArray("location");
						if (resultsArray.length() > 0) {
							JSONObject singleResult = resultsArray.getJSONObject(0);
							JSONObject metroAreaObj = singleResult.getJSONObject("metroArea");
							// This method already holds the service's lock, so the add needs no
							// extra synchronized block.
							mFavoriteCities.add(metroAreaObj.getString("id"));
						}
					}
				} catch (HttpResponseException e) {
					Log.e("Gigbeat", "Network error: " + e.toString());
				} catch (JSONException e) {
					Log.e("Gigbeat", "Error getting location: " + e.toString());
				}
				// Shut the finder down; without a known location it stays on until a location
				// update arrives or mGpsKiller gives up.
				try {
					mFinder.cancel();
				} catch (Exception e) {
					Log.w("Gigbeat", "Error canceling the location finder: " + e.toString());
				}
			}
		}
	}

	/**
	 * Synchronized because a location-triggered scan may iterate these collections from another
	 * thread.
	 */
	private synchronized void buildArtistList() {
		Cursor cur = getContentResolver().query(GigbeatContract.Artists.CONTENT_URI, null, null, null, null);

		if (cur != null) {
			while (cur.moveToNext()) {
				mFavoriteArtists.add(cur.getString(cur.getColumnIndex("songkick_id")));
				mArtistNames.put(cur.getString(cur.getColumnIndex("songkick_id")), cur.getString(cur.getColumnIndex("name")));
			}
		}
	}

	/**
	 * Artists are queried one after another on the calling worker thread, then a single
	 * notification pass covers all of them. The shared lists are only touched while holding the
	 * service's lock, since start commands and location updates each run on a thread of their own.
	 */
	private synchronized void stepThroughArtists() {
		for (String artistId: mFavoriteArtists) {
			searchEventsForArtist(artistId, 1);
		}
		notifyNewEventsInArea();
		stopSelf();
	}

	/**
	 * Fetches every calendar page for one artist. The totalEntries and perPage values of page 1
	 * give the page count, and each page's events go through parseArtistEventsResponse against the
	 * same lastEventCheck. Network and JSON errors are logged and end this artist's scan.
	 */
	private void searchEventsForArtist(String artistId, int page) {
		Bundle p = new Bundle();
		p.putString("apikey", NativeKeys.getSongkickKey());
		// Page 1 is requested with no page parameter.
		if (page != 1) {
			p.putString("page", String.valueOf(page));
		}
		Log.d("Gigbeat", "Page: " + page);
		String uri = String.format(URI, artistId);
		// Every page of this scan is compared against what was reported before it.
		String lastEventCheck = PreferenceManager.getDefaultSharedPreferences(this).getString(artistId, "0");
	
		try {
			String response = HttpUtils.openUrl(uri, 1, p);
			if (response != null) {
				JSONObject jsonObj = new JSONObject(response);
				JSONObject resultObj = jsonObj.getJSONObject("resultsPage");
				// An artist with no upcoming events has no event list.
				JSONArray eventArray = resultObj.getJSONObject("results").optJSONArray("event");
				// events stays null when the array is absent, and parseArtistEventsResponse treats
				// that as no events.
				Event[] events = eventArray == null ? null : SongkickParser.parseEvents(eventArray);
				boolean foundInArea = parseArtistEventsResponse(artistId, events, lastEventCheck);
				if (foundInArea && !mArtistsInArea.contains(artistId)) {
					mArtistsInArea.add(artistId);
				}
				// Page through the response
				int totalNum = resultObj.getInt("totalEntries");
				int numPerPage = resultObj.getInt("perPage");
				// With totalEntries 120 and perPage 50, ceil(2.4) = 3, so pages 2 and 3 are
				// fetched; with totalEntries 0 the page count is 0 and the loop does not run.
				double num = (double) totalNum / numPerPage;
				Double numOfPages = new Double(Math.ceil(num));
				for (int i = 2; i <= numOfPages.intValue(); i++) {
					Bundle params = new Bundle();
					params.putString("apikey", NativeKeys.getSongkickKey());
					params.putString("page", String.valueOf(i));
					// A null response skips this page and moves on to the next.
					response = HttpUtils.openUrl(uri, 1, params);
					if (response != null) {
						jsonObj = new JSONObject(response);
						resultObj = jsonObj.getJSONObject("resultsPage");
						// Unlike on page 1, a missing event array here throws JSONException, which
						// ends this artist's scan before the reset below.
						events = SongkickParser.parseEvents(resultObj.getJSONObject("results").getJSONArray("event"));
						boolean foundOnPage = parseArtistEventsResponse(artistId, events, lastEventCheck);
						foundInArea = foundInArea || foundOnPage;
						if (foundOnPage && !mArtistsInArea.contains(artistId)) {
							mArtistsInArea.add(artistId);
						}
					}
				}
				
				// Nothing found in the area, so clear the artist's in-area flag
				if (!foundInArea) {
					// This is reached only when every page was parsed; an error above jumps to a
					// catch and leaves the flag as it was.
					ContentValues cv = new ContentValues();
					cv.put("in_metro_area", 0);
					getContentResolver().update(GigbeatContract.Artists.CONTENT_URI, cv, "songkick_id=?" , new String[] {artistId});
				}
					
			}
		} catch (HttpResponseException e) {
			Log.e("Gigbeat", "Error searching artist events: " + e.toString());
		} catch (JSONException e) {
			Log.e("Gigbeat", "Error parsing artist events: " + e.toString());
		}
	}

	/**
	 * Returns true when any event's venue is in a favorite city and either an artist row was
	 * updated or music is playing. Each such event newer than lastEventCheck is queued, recorded
	 * in preferences, and flags the artist row as recently_added. It runs inside
	 * stepThroughArtists's lock.
	 */
	private boolean parseArtistEventsResponse(String artistId, Event[] events, String lastEventCheck) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		boolean foundInArea = false;
		if (events != null) {
			for (int i=0; i < events.length; i++) {
				String eventCityId = events[i].getVenue().getMetroId();
				if (mFavoriteCities.contains(eventCityId)) {
					// Update the artist row to show it's playing in the area
					ContentValues cv = new ContentValues();
					cv.put("in_metro_area", 1);
					
					// The update count shows whether the artist is stored: it is 0 when no row has
					// this id.
					int numUpdated = getContentResolver().update(GigbeatContract.Artists.CONTENT_URI, cv, "songkick_id=?" , new String[] {artistId});
					if (numUpdated > 0 || mListeningToTunes) {
						// The stored value is the highest event id already reported for this
						// artist, kept in default prefs under the artist id itself; "0" means none
						// yet. Only events with a larger id than it held before this scan are
						// queued, so each show is reported once; a non-numeric id throws
						// NumberFormatException, which escapes the JSONException/HttpResponseException
						// catches.
						if (Long.valueOf(lastEventCheck) < Long.valueOf(events[i].getId())) {
							mEventsInArea.add(events[i]);
							// With lastEventCheck "100" and events 105 then 103, both beat 100 and
							// are queued. The stored value becomes 105, and 103 leaves it at 105
							// because the stored value, unlike lastEventCheck, has already moved.
							if (Long.valueOf(prefs.getString(artistId, "0")) < Long.valueOf(events[i].getId())) {
								prefs.edit().putString(artistId, events[i].getId()).commit();
							}
							
							// cv still holds in_metro_area 1, so this second update writes both
							// columns.
							cv.put("recently_added", 1);
							getContentResolver().update(GigbeatContract.Artists.CONTENT_URI, cv, "songkick_id=?" , new String[] {artistId});
						}
						// This is set even for an event reported before, so an artist can count as
						// in the area without adding to mEventsInArea.
						foundInArea = true;
					}
					
				}
			}
		}
		return foundInArea;
	}
	
	/**
	 * Posts at most one notification, always under id 1, so it replaces an earlier one from this
	 * service. With one artist, one queued event opens the event detail and several open an event
	 * list. Several artists with queued events give a summary that opens the recent artists
	 * screen.
	 */
	private void notifyNewEventsInArea() {
		if (mArtistsInArea.size() == 1) {
			// Do a dedicated notification
			String artistName = null;
			if (mArtistNames.containsKey(mArtistsInArea.get(0))) {
				artistName = mArtistNames.get(mArtistsInArea.get(0));
			}
			
			if (mListeningToTunes) {
				// Use the artist that is currently playing
				artistName = mIntent.getStringExtra("artist");
			}
			
			if (mEventsInArea.size() == 1) {
				Event event = mEventsInArea.get(0);
				
				CharSequence notifTitle = artistName + " " + getString(R.string.listening_tour_notif);
				long when = System.currentTimeMillis();
				Notification tunesNotif = new Notification(R.drawable.ic_notification_event, notifTitle, when);
				
				Intent notifyIntent = new Intent(this, EventDetailActivity.class);
				notifyIntent.putExtra("event", event);
				CharSequence text = artistName + " " + getString(R.string.listening_tour_notif);
				// The date is shown as the month abbreviation and day in the default locale.
				SimpleDateFormat formatter = new SimpleDateFormat("MMM dd");
				// FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent that is
				// already held, so a tap opens the newest event.
				PendingIntent intent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				CharSequence subject = getString(R.string.event_on_at, formatter.format(event.getDate()), event.getVenue().getDisplayName());
				tunesNotif.setLatestEventInfo(this, text, subject, intent);
				mNotifManager.notify(1, tunesNotif);
			}
			if (mEventsInArea.size() > 1) {
				// Pass them on as an array
				Event[] events = new Event[mEventsInArea.size()];
				int i = 0;
				for (Event e : mEventsInArea) {
					events[i] = e;
					i++;
				}
				
				CharSequence text = artistName + " " + getString(R.string.has_upcoming_shows);
				
				Notification tunesNotif = new Notification(R.drawable.ic_notification_event, text, System.currentTimeMillis());
				Intent eventIntent = new Intent(this, EventNotifActivity.class);
				eventIntent.putExtra("events", events);
				eventIntent.putExtra("artist", artistName);
				CharSequence subject = getString(R.string.multiple_upcoming_events);
				PendingIntent intent = PendingIntent.getActivity(this, 0, eventIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				tunesNotif.setLatestEventInfo(this, text, subject, intent);
				mNotifManager.notify(1, tunesNotif);
			}			
		} 
		// this means there were multiple artists!
		if (mArtistsInArea.size() > 1 && !mEventsInArea.isEmpty()) {
			// Do a notification covering all artists and open the recent artists screen
			Notification notif = new Notification(R.drawable.ic_notification_event, getString(R.string.look_what_we_found), System.currentTimeMillis());
			Intent artistEventIntent = new Intent(this, RecentArtistActivity.class);
			Event[] events = new Event[mEventsInArea.size()];
			int i = 0;
			for (Event event : mEventsInArea) {
				events[i] = event;
				i++;
			}
			
			artistEventIntent.putExtra("events", events);
			
			PendingIntent intent = PendingIntent.getActivity(this, 0, artistEventIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notif.setLatestEventInfo(this, getString(R.string.look_what_we_found), getString(R.string.few_artists_in_area), intent);
			mNotifManager.notify(1, notif);
		}
	}
	
	/**
	 * Returns the id of the first artist in the search results. A missing or empty artist array
	 * throws JSONException, which, like a network error, yields null; mRunnable then treats the
	 * request as a full scan.
	 */
	private String getArtistId(String artistName) {
		String uri = "https://api.songkick.com/api/3.0/search/artists.json";
		Bundle params = new Bundle();
		params.putString("query", artistName);
		params.putString("apikey", NativeKeys.getSongkickKey());
		try {
			String result = HttpUtils.openUrl(uri, 1, params);
			if (result != null) {
				JSONObject artistObject = new JSONObject(result);
				JSONObject resultsObject = artistObject.getJSONObject("resultsPage").getJSONObject("results");
				JSONArray artistArray = resultsObject.getJSONArray("artist");
				JSONObject singleObject = artistArray.getJSONObject(0);
				return singleObject.getString("id");
			}
		} catch (HttpResponseException e) {
			Log.e("Gigbeat", "Could not get tour date: " + e.toString());
		} catch (JSONException e) {
			Log.e("Gigbeat", "Could not get tour date: " + e.toString());
		}
		return null;
	}
		
	/**
	 * Lets a client bound in the same process reach the service instance; getService is callable
	 * only from this package.
	 */
	public class LocalBinder extends Binder {
		ArtistTourService getService() {
			return ArtistTourService.this;
		}
	}
	
	/**
	 * Each non-null fix replaces mLocation and starts a new thread running mGpsRunnable, so
	 * several quick fixes can run several scans at once; the service's monitor puts their list
	 * work in sequence.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			mLocation = location;
			Thread thr = new Thread(mGpsRunnable);
			thr.start();
		} 
	}
	
	@Override
	public void onProviderDisabled(String provider) {
		// Do nothing
	}
	
	@Override
	public void onProviderEnabled(String provider) {
		// Do nothing
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Do nothing
	}


}
