package fm.gigbeat.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import fm.gigbeat.android.ui.WelcomeActivity;

/**
 * The first-run flags, kept in the default shared preferences: whether the welcome wizard has
 * been completed, whether the music library has been scanned once, and the last version whose
 * what's-new notice was shown.
 */
public class EulaHelper {

	/**
	 * These keys are stored on the device. Renaming one makes existing installs read the default
	 * again, so the wizard or the scan comes back.
	 */
	private static final String PREF_FIRST_RUN_COMPLETE = "first.run.complete";
	private static final String PREF_SCAN_COMPLETE = "scan.complete";
	private static final String PREF_LAST_VERSION_NOTIFICATION = "last.version.notification";

	/** Any request code will do: HomeActivity reads only the result code. */
	private static final int REQUEST_WIZARD = 1;

	/** True until the welcome wizard (or its skip page) has been completed. */
	public static boolean isFirstRun(Context context) {
		return !getPrefs(context).getBoolean(PREF_FIRST_RUN_COMPLETE, false);
	}

	public static void setFirstRunComplete(Context context) {
		// commit() writes synchronously, so the flag is saved before the next screen reads it.
		getPrefs(context).edit().putBoolean(PREF_FIRST_RUN_COMPLETE, true).commit();
	}

	public static boolean isScanComplete(Context context) {
		return getPrefs(context).getBoolean(PREF_SCAN_COMPLETE, false);
	}

	public static void setScanComplete(Context context) {
		getPrefs(context).edit().putBoolean(PREF_SCAN_COMPLETE, true).commit();
	}

	/** The version code last recorded, 0 when none has been. */
	public static int lastVersionNotification(Context context) {
		// 0 until set, which is lower than any version code an app can have.
		return getPrefs(context).getInt(PREF_LAST_VERSION_NOTIFICATION, 0);
	}

	public static void setLastVersionNotification(Context context, int versionCode) {
		getPrefs(context).edit().putInt(PREF_LAST_VERSION_NOTIFICATION, versionCode).commit();
	}

	/**
	 * Starts the welcome wizard for a result. It returns 2 when it is completed, which keeps the
	 * calling screen open; any other result closes it.
	 */
	public static void launchWizard(ActivityHelper helper) {
		// Reads mActivity directly; it is package-visible for this call.
		Activity activity = helper.mActivity;
		activity.startActivityForResult(new Intent(activity, WelcomeActivity.class), REQUEST_WIZARD);
	}

	private static SharedPreferences getPrefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
