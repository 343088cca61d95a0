/*
 * Picks the best last known location across every location provider: the most accurate fix newer
 * than a cut-off time, or else the newest older fix. When a listener is set and that fix is too
 * old or too coarse, it registers a broadcast receiver and requests one fine-accuracy update
 * through a pending intent. The receiver unregisters itself, passes the location to the listener
 * and removes the request. cancel() removes both the request and the registration.
 */
package fm.gigbeat.android.location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

import java.util.List;

// Implements LastLocationFinder to return the best last known location.
// If the provided maxDistance or maxTime parameters aren't met (ie the last
// known location is too old or low accuracy), it requests a single update
// from location providers.
public class GingerbreadLastLocationFinder implements LastLocationFinder {
	private Context mContext;
	private Criteria mCriteria;
	private PendingIntent mPendingIntent;
	private LocationManager mLocationManager;
	protected LocationListener mListener;
	/**
	 * Handles the single-update broadcast sent to mPendingIntent; the location arrives in the
	 * KEY_LOCATION_CHANGED extra.
	 */
	protected BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Unregistering first means each registration handles at most one broadcast; the
				// catch covers a receiver already removed, e.g. by cancel().
				context.unregisterReceiver(this);
			} catch (Exception e) {
				Log.w("Gigbeat", "Receiver isn't registered.");
			}
			Location location = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
			if (mListener != null && location != null) {
				mListener.onLocationChanged(location);
				// The request is removed only when a location was delivered to a listener; a
				// broadcast without one leaves the request in place.
				mLocationManager.removeUpdates(mPendingIntent);
			}
		}
	};
	public static final String ACTION_SINGLE_LOCATION_UPDATE = "fm.gigbeat.android.location.ACTION_SINGLE_LOCATION_UPDATE";

	public GingerbreadLastLocationFinder(Context context) {
		mContext = context;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mCriteria = new Criteria();
		mCriteria.setAccuracy(Criteria.ACCURACY_FINE);
		Intent updateIntent = new Intent(ACTION_SINGLE_LOCATION_UPDATE);
		// This pending intent is used both to request the update and to remove it in the receiver
		// and in cancel().
		mPendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public Location getLastBestLocation(int maxDistance, long maxTime) {
		Location bestResult = null;
		float bestAccuracy = Float.MAX_VALUE;
		long bestTime = Long.MIN_VALUE;

		List<String> matchingProviders = mLocationManager.getAllProviders();
		for (String provider : matchingProviders) {
			Location location = mLocationManager.getLastKnownLocation(provider);
			if (location != null) {
				float accuracy = location.getAccuracy();
				long time = location.getTime();
				// Example with maxTime T: fix A at T+10 with 50 m and fix B at T+20 with 20 m
				// gives B, since lower accuracy wins among fixes newer than T. A fix at exactly T
				// matches neither branch.
				if (time > maxTime && accuracy < bestAccuracy) {
					bestResult = location;
					bestAccuracy = accuracy;
					bestTime = time;
				} else if (time < maxTime && bestAccuracy == Float.MAX_VALUE && time > bestTime) {
					bestResult = location;
					bestTime = time;
				}
			}
		}

		if (mListener != null) {
			// With no fix newer than maxTime, bestAccuracy is still MAX_VALUE, so an update is
			// always requested; a 120 m fix against maxDistance 100 also triggers one.
			if (bestTime < maxTime || bestAccuracy > maxDistance) {
				IntentFilter filter = new IntentFilter(ACTION_SINGLE_LOCATION_UPDATE);
				mContext.registerReceiver(mReceiver, filter);
				try {
					// If this throws, for example because no provider meets the criteria, the
					// receiver registered above stays registered until cancel().
					mLocationManager.requestSingleUpdate(mCriteria, mPendingIntent);
				} catch (Exception e) {
					Log.w("Gigbeat", "Warning: could not find a location provider; " + e.toString());
				}
			}
		}
		return bestResult;
	}

	@Override
	public void setChangedLocationListener(LocationListener locationListener) {
		mListener = locationListener;
	}

	@Override
	public void cancel() {
		mLocationManager.removeUpdates(mPendingIntent);
		try {
			mContext.unregisterReceiver(mReceiver);
		} catch (Exception e) {
			Log.w("Gigbeat", "Receiver isn't registered.");
		}
	}
}
