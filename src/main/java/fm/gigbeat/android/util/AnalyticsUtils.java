package fm.gigbeat.android.util;

import android.content.Context;
import android.util.Log;

/**
 * Records page views and custom variables. No analytics service is behind it: each call is
 * written to the log, under the tag "Analytics".
 */
public class AnalyticsUtils {

	private static final String TAG = "Analytics";

	/**
	 * Created lazily while holding the class lock, so concurrent first calls share one instance.
	 */
	private static AnalyticsUtils sInstance;

	/** One instance for the whole process; the context is not needed to write to the log. */
	public static synchronized AnalyticsUtils getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AnalyticsUtils();
		}
		return sInstance;
	}

	private AnalyticsUtils() {
	}

	public void trackPageView(String path) {
		Log.i(TAG, "page view " + path);
	}

	/** The slots in use: 3 featured clicks, 4 check-ins and places, 5 accounts. */
	public void trackVariable(int slot, String name, String value) {
		// Logged as "variable <slot> <name>=<value>".
		Log.i(TAG, "variable " + slot + " " + name + "=" + value);
	}
}
