/*
 * Shows the Songkick settings screen from the songkick_prefs resource and clears the sk.first.run
 * flag on the first visit. The logout row removes the stored Songkick login and closes the screen.
 * The artists row opens ArtistSelectionActivity for the Songkick service.
 */
package fm.gigbeat.android.account;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import fm.gigbeat.android.R;
import fm.gigbeat.android.ui.ArtistSelectionActivity;
import fm.gigbeat.android.ui.ArtistSelectionFragment;
import fm.gigbeat.android.ui.BasePreferenceActivity;

public class SongkickSettings extends BasePreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lastfm_settings);
        getActivityHelper().setupActionBar(getString(R.string.songkick_settings_title), 0);

        addPreferencesFromResource(R.xml.songkick_prefs);

        /* Record that the user has now been to SongkickSettings */
        final SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(SongkickSettings.this);

        // The default of true treats a missing key as a first run, so the flag is written only
        // once, on the first visit.
        if (preferences.getBoolean("sk.first.run", true)) {
            preferences.edit().putBoolean("sk.first.run", false).commit();
        }

        Preference logoutPreference = findPreference("preference_songkick_logout");
        logoutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SongkickSettings.this);
                // With songkick.login gone, SongkickLoginActivity no longer closes itself on
                // resume. songkick.submitted is left in place, so a later login is not reported to
                // analytics again.
                prefs.edit().remove("songkick.login").commit();
                finish();
                return true;
            }
        });

        Preference artistPreference = findPreference("preference_songkick_artists");
        artistPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(SongkickSettings.this, ArtistSelectionActivity.class);
                // Same extra key and service constant as after a successful login in
                // SongkickLoginFragment.
                intent.putExtra("cloudService", ArtistSelectionFragment.SERVICE_SONGKICK);
                startActivity(intent);
                return true;
            }
        });
    }
}
