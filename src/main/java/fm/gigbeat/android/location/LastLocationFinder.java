package fm.gigbeat.android.location;

import android.location.Location;
import android.location.LocationListener;

public interface LastLocationFinder {
	// Returns the most accurate and timely previously detected location.
	// Fine accuracy is not always guaranteed (eg. in the presence of a poor cellular signal).
	// minDistance is the desired accuracy in meters.
	// minTime is the oldest available last location provided; in milliseconds (eg 3 minutes ago).
	Location getLastBestLocation(int minDistance, long minTime);
	
	// Set a location listener.
	void setChangedLocationListener(LocationListener listener);
	
	// Unregister and cancel all listeners.
	void cancel();
}
