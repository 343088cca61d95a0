/*
 * Opens the settings screen and the per-account settings screens, taps their preference rows, and
 * reads back the intent each tap starts and the default shared preferences. Sign-in state is
 * written straight into those preferences, and the open screen is then paused and resumed. The
 * tests check which screen each account row opens before and after linking. They also check that
 * each account screen's logout row clears that account's keys, and that an empty ringtone-picker
 * result is stored as silent.
 */
package fm.gigbeat.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.account.FoursquareSettings;
import fm.gigbeat.android.account.LastfmSettings;
import fm.gigbeat.android.account.RdioSettings;
import fm.gigbeat.android.account.SongkickLoginActivity;
import fm.gigbeat.android.account.SongkickSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(GigbeatTestRunner.class)
public class SettingsActivityTest {

    /**
     * The tests write and read sign-in keys in the app's default preferences file and expect the
     * screens to see the same values.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static <T extends PreferenceActivity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        // Lets work posted to the main looper during creation run before a test reads the rows.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps the row of the preference with the given key; returns the screen it starts, if any. */
    private static Intent tap(PreferenceActivity activity, String key) {
        ListView list = activity.getListView();
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Identity comparison: the adapter's item for a preference row is the Preference
            // object itself, so == against findPreference finds that row.
            if (rows.getItem(i) == activity.findPreference(key)) {
                list.performItemClick(null, i, rows.getItemId(i));
                // Null when the tap started no activity; one test relies on this for the Songkick
                // settings row before sign-in.
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        // A key with no row fails the test here rather than returning null, so a null result
        // always means the row was found but opened nothing.
        throw new AssertionError("no row " + key);
    }

    private static String opened(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void accountRowsSignInUntilLinkedThenShowTheAccount() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1.0", settings.findPreference("preference_app_version").getSummary().toString());

        assertEquals(SongkickLoginActivity.class.getName(), opened(tap(settings, "preference_songkick_account")));
        assertEquals(DialogCompatActivity.DIALOG_RDIO, tap(settings, "preference_rdio_account").getIntExtra("type", 0));
        assertEquals(DialogCompatActivity.DIALOG_FOURSQUARE, tap(settings, "preference_foursquare_account").getIntExtra("type", 0));
        // Not yet linked to Songkick, this row starts nothing.
        assertNull(tap(settings, "preference_sk_settings"));
        assertEquals(WizardActivity.class.getName(), opened(tap(settings, "preference_scan_artists")));
        assertTrue(tap(settings, "preference_show_whats_new").getBooleanExtra("isSettings", false));
        assertEquals("http://homepage.example", tap(settings, "preference_app_author").getDataString());

        // commit() writes before returning, so the values are in place before the resume below.
        prefs.edit().putString("songkick.login", "gigbeat-fan").putString("rdio.token", "token").commit();
        // The activity is not rebuilt; the checks below expect a pause and resume alone to make
        // the rows reflect the new sign-in state.
        controller.pause().resume();
        Preference songkick = settings.findPreference("preference_songkick_account");
        assertEquals("Signed in", songkick.getTitle().toString());
        assertEquals("Signed in as gigbeat-fan", songkick.getSummary().toString());
        assertFalse(songkick.isEnabled());
        assertEquals("Signed in to Rdio", settings.findPreference("preference_rdio_account").getSummary().toString());
        assertEquals(SongkickSettings.class.getName(), opened(tap(settings, "preference_sk_settings")));
        assertEquals(RdioSettings.class.getName(), opened(tap(settings, "preference_rdio_settings")));
    }

    @Test
    public void eachAccountScreenSignsOutAndCloses() {
        // Every sign-in key of all four services is set up front, so each account screen below
        // opens as linked.
        prefs.edit().putString("songkick.login", "gigbeat-fan").putString("lastfm.login", "gigbeat-fan")
                .putString("lastfm.sk", "key").putString("rdio.token", "token").putString("rdio.secret", "secret")
                .putString("foursquare.auth", "token").commit();

        Activity screen = open(SongkickSettings.class);
        // The cast is needed because screen is declared as Activity so that it can be reused for
        // each account screen.
        assertEquals(ArtistSelectionFragment.SERVICE_SONGKICK, tap((PreferenceActivity) screen, "preference_songkick_artists").getIntExtra("cloudService", 0));
        tap((PreferenceActivity) screen, "preference_songkick_logout");
        assertTrue(screen.isFinishing());
        assertFalse(prefs.contains("songkick.login"));

        screen = open(LastfmSettings.class);
        assertEquals(ArtistSelectionFragment.SERVICE_LASTFM, tap((PreferenceActivity) screen, "preference_lastfm_artists").getIntExtra("cloudService", 0));
        tap((PreferenceActivity) screen, "preference_lastfm_logout");
        assertTrue(screen.isFinishing());
        assertFalse(prefs.contains("lastfm.login") || prefs.contains("lastfm.sk"));

        // The Rdio and Foursquare screens are checked only for their cleared keys, not for
        // finishing.
        tap(open(RdioSettings.class), "preference_rdio_logout");
        assertFalse(prefs.contains("rdio.token") || prefs.contains("rdio.secret"));

        tap(open(FoursquareSettings.class), "preference_foursquare_logout");
        assertFalse(prefs.contains("foursquare.auth"));

        // Signed out everywhere, the settings rows offer the sign-ins again.
        SettingsActivity settings = open(SettingsActivity.class);
        assertEquals("Songkick account", settings.findPreference("preference_songkick_account").getTitle().toString());
        assertFalse(settings.findPreference("preference_lastfm_settings").isEnabled());
    }

    @Test
    public void silentReminderSoundIsStoredAsSilent() {
        SettingsActivity settings = open(SettingsActivity.class);
        tap(settings, "preference_upcoming_notification_ringtone");
        // The ringtone row starts an activity for result; ShadowActivity records that start so a
        // result can be handed back with receiveResult.
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();

        // The picker answers with no ringtone: the "Silent" choice.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        // The empty Intent carries no picked-ringtone extra, and the stored value must still be
        // the string silent. The null default makes a missing key fail.
        assertEquals("silent", prefs.getString("preference_upcoming_notification_ringtone", null));
    }
}
