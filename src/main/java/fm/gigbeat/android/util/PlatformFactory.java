package fm.gigbeat.android.util;

import android.content.Context;

import fm.gigbeat.android.location.GingerbreadLastLocationFinder;
import fm.gigbeat.android.location.LastLocationFinder;

/**
 * Picks the implementation of a platform-dependent helper for the device it runs on.
 */
public class PlatformFactory {

	/**
	 * The Gingerbread finder, which asks for a single update when the last fix is too old or too
	 * coarse. It is the only finder the app has.
	 */
	public static LastLocationFinder getLastLocationFinder(Context context) {
		// A new finder on every call, so callers share no finder state.
		return new GingerbreadLastLocationFinder(context);
	}
}
