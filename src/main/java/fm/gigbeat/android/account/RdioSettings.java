/*
 * Shows the Rdio account settings screen, built from the rdio_prefs resource, and wires two rows.
 * The logout row clears the stored Rdio token and secret from the default shared preferences and
 * closes the screen. The artists row opens ArtistSelectionActivity for the Rdio service.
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

public class RdioSettings extends BasePreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the same layout as the other settings screens here; only the title and preference
        // resource differ.
        setContentView(R.layout.activity_lastfm_settings);
        getActivityHelper().setupActionBar(getString(R.string.rdio_settings_title), 0);

        // Must run before findPreference, because both preference keys below are defined in
        // rdio_prefs.
        addPreferencesFromResource(R.xml.rdio_prefs);

        Preference logoutPreference = findPreference("preference_rdio_logout");
        logoutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RdioSettings.this);
                // commit() writes synchronously, so the keys are gone before finish() closes the
                // screen; returning true marks the click as handled.
                prefs.edit().remove("rdio.token").remove("rdio.secret").commit();
                finish();
                return true;
            }
        });

        Preference artistPreference = findPreference("preference_rdio_artists");
        artistPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
           public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(RdioSettings.this, ArtistSelectionActivity.class);
                // The cloudService extra carries the service constant, the same key the Songkick
                // screens fill with SERVICE_SONGKICK.
                intent.putExtra("cloudService", ArtistSelectionFragment.SERVICE_RDIO);
                startActivity(intent);
                return true;
           }
        });

    }
}
