package fm.gigbeat.android.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import fm.gigbeat.android.service.ArtistTourService;
import fm.gigbeat.android.service.NotificationService;

public class BootReceiver extends BroadcastReceiver {

	public static final String KEY_DID_NOTIFY = "fm.gigbeat.android.pref.DID_NOTIFY";

	// Field to indicate if the phone has completed its boot process.
	private static boolean sBootCompleted = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Set up the update service
		Intent newIntent = new Intent(context, NotificationService.class);
		// Request code 0 and flags 0 mean a later boot reuses the same PendingIntent, so
		// setRepeating replaces the earlier alarm rather than adding a second one.
		PendingIntent sender = PendingIntent.getService(context, 0, newIntent, 0);
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// Check every 6 hours to see if notifications need to be delivered
		mgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 21600000L,
				sender);

		// Set up the artist tour service, refreshed every 12 hours
		Intent tourIntent = new Intent(context, ArtistTourService.class);
		PendingIntent tourSender = PendingIntent.getService(context, 0, tourIntent, 0);

		// Its PendingIntent differs from the first alarm's only by target service, which is enough
		// to keep them distinct.
		mgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AlarmManager.INTERVAL_HALF_DAY, tourSender);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// commit writes synchronously, so the flag is stored before onReceive returns.
		preferences.edit().putBoolean(KEY_DID_NOTIFY, true).commit();
	}

	/**
	 * @return True if the phone has completed its boot process.
	 */
	public static boolean didBootComplete() {
		return sBootCompleted;
	}
	
	/**
	 * Sets the property sBootCompleted to true to allow the remote service to come online.
	 */
	public static void setBootCompleted() {
		// Static state lives only as long as this process; after the process is killed
		// didBootComplete returns false until this is called again.
		sBootCompleted = true;
	}

}
