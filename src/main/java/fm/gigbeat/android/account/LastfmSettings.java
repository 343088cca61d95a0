/*
 * Settings screen for the Last.fm account built from lastfm_prefs: one entry logs out and closes,
 * another reopens artist selection for Last.fm, and opening the screen clears the first-run flag.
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

public class LastfmSettings extends BasePreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lastfm_settings);	
		getActivityHelper().setupActionBar(getString(R.string.lastfm_settings_title), 0);
		addPreferencesFromResource(R.xml.lastfm_prefs);
		
		Preference logoutPreference = findPreference("preference_lastfm_logout");
		logoutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LastfmSettings.this);
				// Both the username and session key are removed, so LastfmLoginActivity no longer
				// finishes at once; the lastfm.submitted flag stays.
				prefs.edit().remove("lastfm.login").commit();
				prefs.edit().remove("lastfm.sk").commit();
				finish();
				return true;
			}			
		});
		
		Preference artistPreference = findPreference("preference_lastfm_artists");
		artistPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(LastfmSettings.this, ArtistSelectionActivity.class);
				// This is the same extra the login fragment sends after a successful sign-in.
				intent.putExtra("cloudService", ArtistSelectionFragment.SERVICE_LASTFM);
				startActivity(intent);
				return true;
			}			
		});	

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(LastfmSettings.this);
		// The flag defaults to true, so it is written false the first time this screen opens and
		// left alone after that.
		if (preferences.getBoolean("lastfm.first.run", true)) {
			preferences.edit().putBoolean("lastfm.first.run", false).commit();
		}
	}
}
