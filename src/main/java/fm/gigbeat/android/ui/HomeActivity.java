package fm.gigbeat.android.ui;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import fm.gigbeat.android.R;
import fm.gigbeat.android.receiver.BootReceiver;
import fm.gigbeat.android.service.ArtistDataService;
import fm.gigbeat.android.service.ArtistTourService;
import fm.gigbeat.android.service.DataService;
import fm.gigbeat.android.service.LastFmService;
import fm.gigbeat.android.service.NotificationService;
import fm.gigbeat.android.util.AnalyticsUtils;
import fm.gigbeat.android.util.EulaHelper;

/**
 * Entry screen: shows the first-run wizard or a what's-new notice, schedules the repeating
 * services once, and starts the sync services.
 */
public class HomeActivity extends BaseActivity {
    /**
     * Creates the new activity.
     * @param savedInstanceState the last saved instance state of the Activity,
     * or null if none.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AnalyticsUtils analytics = AnalyticsUtils.getInstance(this);

        analytics.trackPageView("/Home");

        // Check for first run and show the app wizard...
        int version;
        // A failed lookup leaves version at -1, so the what's-new check below cannot fire for this
        // launch.
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException nnfe) {
            version = -1;
            Log.w("Gigbeat", "Could not get application version: " + nnfe.toString());
        }
        // Recording the version during the wizard keeps the what's-new notice from also showing on
        // a fresh install.
        if (EulaHelper.isFirstRun(this)) {
            EulaHelper.launchWizard(getActivityHelper());
            EulaHelper.setLastVersionNotification(this, version);
        }

        // Show notification on launch if this is a new version of the app...
        if (EulaHelper.lastVersionNotification(this) < version &&
                // Do not interfere with startup wizard notification...
                !EulaHelper.isFirstRun(this)) {
            final NotificationManager notiMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            final Intent whatsNew = new Intent(this, WhatsNewActivity.class);
            final PendingIntent pIntent = PendingIntent.getActivity(this, 0, whatsNew, PendingIntent.FLAG_ONE_SHOT);
            final Notification notif = new Notification();
            notif.icon = R.drawable.ic_notification_new;
            notif.tickerText = getString(R.string.notif_whats_new_ticker);
            notif.setLatestEventInfo(this, getString(R.string.notif_whats_new_title),
                    getString(R.string.notif_whats_new_msg), pIntent);

            // Id 4 identifies this notice, so a later notify with the same id replaces it instead
            // of stacking a second one.
            notiMgr.notify(4, notif);
            // Storing the current version makes the notice show only once per version code.
            EulaHelper.setLastVersionNotification(this, version);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Check to see if we've scheduled our recurring intent service yet.
        if (!prefs.getBoolean("fm.gigbeat.android.pref.DID_NOTIFY", false)) {
            // The flag is written only after scheduling, so the alarms are set up once per
            // install, not on every launch.
            scheduleServices();
            prefs.edit().putBoolean("fm.gigbeat.android.pref.DID_NOTIFY", true).commit();
        }

        setContentView(R.layout.activity_home);
        getActivityHelper().setupActionBar(null, 0);

        // This call forces a sync right away!
        Intent i = new Intent(this, DataService.class);
        // These two services start on every creation of this activity, with no daily limit.
        startService(i);

        i = new Intent(this, NotificationService.class);
        startService(i);

        // Hit the data sources once a day...
        final long lastSync = prefs.getLong("last.tour.refresh", -1);
        final long now = System.currentTimeMillis();
        final long diff = now - lastSync;
        // A missing timestamp (-1) also counts as due, so the first launch always refreshes.
        if (lastSync == -1 || diff > DateUtils.DAY_IN_MILLIS) {

            // This call forces a sync of local info
            i = new Intent(this, ArtistDataService.class);
            startService(i);

            // Update recommended artists
            i = new Intent(this, LastFmService.class);
            startService(i);

            // The time is taken again here, after the services are started, and not reused from
            // now above.
            prefs.edit().putLong("last.tour.refresh", System.currentTimeMillis()).commit();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        getActivityHelper().setupHomeActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateActionBarMenu(Menu menu) {
        super.onCreateActionBarMenu(menu);

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Stay open only when the result code is 2.
        if (resultCode != 2) {
            // Any result code other than 2, including a cancelled child activity, closes the home
            // screen.
            finish();
        }
    }

    /**
     * Both alarms fire right away and then repeat: the notification service every 21600000 ms (6
     * hours), the tour service every half day.
     */
    private void scheduleServices() {
        final Intent notificationIntent = new Intent(this, NotificationService.class);
        // Request code 0 with no flags; the two PendingIntents differ only by their target
        // service.
        final PendingIntent pendingIntent = PendingIntent.getService(this, 0, notificationIntent, 0);
        final AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        // Kick off the first one.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 21600000, pendingIntent);

        final Intent refreshIntent = new Intent(this, ArtistTourService.class);
        final PendingIntent pendingRefresh = PendingIntent.getService(this, 0, refreshIntent, 0);
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AlarmManager.INTERVAL_HALF_DAY, pendingRefresh);

        // Tell the boot receiver that everything is set up.
        BootReceiver.setBootCompleted();
    }
}
