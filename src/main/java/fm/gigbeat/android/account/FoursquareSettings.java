/*
 * Settings screen for the Foursquare account, built from the foursquare_prefs XML; its logout
 * entry deletes the stored token and closes the screen.
 */
package fm.gigbeat.android.account;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import fm.gigbeat.android.R;
import fm.gigbeat.android.ui.BasePreferenceActivity;

public class FoursquareSettings extends BasePreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the Last.fm settings layout.
		setContentView(R.layout.activity_lastfm_settings);
		getActivityHelper().setupActionBar(getString(R.string.foursquare_settings_title), 0);
		addPreferencesFromResource(R.xml.foursquare_prefs);
		
		// The foursquare.auth key written by FoursquareAuthFragment is removed; returning true
		// marks the click as handled.
		Preference logoutPreference = findPreference("preference_foursquare_logout");
		logoutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FoursquareSettings.this);
				prefs.edit().remove("foursquare.auth").commit();
				finish();
				return true;
			}			
		});					
	}
}
