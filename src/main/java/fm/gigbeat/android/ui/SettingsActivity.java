/*
 * Builds the settings screen from an XML preference resource and ties each entry to the screen it
 * opens: sign-in flows and per-service settings for Songkick, Last.fm, Foursquare and Rdio, the
 * artist scan wizard, what's new, a web page and a feedback mail. Sign-in state for each service
 * is read from the default shared preferences, where an empty string means signed out. onCreate
 * sets first enabled states, and onResume, which runs after it and again whenever the user returns
 * from a sign-in screen, recomputes every account entry's enabled state, title and summary.
 */
package fm.gigbeat.android.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;

import fm.gigbeat.android.R;
import fm.gigbeat.android.account.FoursquareSettings;
import fm.gigbeat.android.account.LastfmLoginActivity;
import fm.gigbeat.android.account.LastfmSettings;
import fm.gigbeat.android.account.RdioSettings;
import fm.gigbeat.android.account.SongkickLoginActivity;
import fm.gigbeat.android.account.SongkickSettings;

@SuppressWarnings("deprecation")
public class SettingsActivity extends BasePreferenceActivity {
	/**
	 * Account entries kept as fields so onResume can update them; each sign-in entry pairs with a
	 * settings entry, and onResume enables exactly one of each pair.
	 */
	Preference mSkPreference;
	Preference mSkSettingsPreference;
	Preference mLastFmPreference;
	Preference mLastFmSettingsPreference;
	Preference mFoursquareSettingsPreference;
	Preference mFoursquarePreference;
	Preference mRdioPreference;
	Preference mRdioSettingsPreference;
	SharedPreferences mPrefs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lastfm_settings);
		
		getActivityHelper().setupActionBar(getString(R.string.description_settings), 0);
		
		addPreferencesFromResource(R.xml.preferences);
		
		Preference versionPreference = findPreference("preference_app_version");
		try {
			// If the package lookup fails, a warning is logged and the version entry keeps the
			// summary from the resource.
			String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			versionPreference.setSummary(appVersion);
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("Gigbeat", "Could not get application version: " + e.toString());
		}
		
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// An empty default means a missing key and a stored empty string both count as signed out.
		String lastfmAccount = mPrefs.getString("lastfm.login", "");
		String songkickAccount = mPrefs.getString("songkick.login", "");
		
		mSkPreference = findPreference("preference_songkick_account");
		// Already signed in, so the sign-in entry is disabled instead of offering a second login.
		if(!songkickAccount.equals("")) {
			mSkPreference.setEnabled(false);
		}
		mSkPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(SettingsActivity.this, SongkickLoginActivity.class);
				startActivity(intent);
				// Returning true tells the preference framework the click was handled; every
				// listener here does the same.
				return true;
			}
		});
		
		mLastFmPreference = findPreference("preference_lastfm_account");
		if (!lastfmAccount.equals("")) {
			mLastFmPreference.setEnabled(false);
		}
		mLastFmPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(SettingsActivity.this, LastfmLoginActivity.class);
				startActivity(intent);
				return true;
			}
		});
		
		Preference scanPreference = findPreference("preference_scan_artists");
		scanPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(SettingsActivity.this, WizardActivity.class);
				startActivity(intent);
				return true;
			}
		});
		
		mLastFmSettingsPreference = findPreference("preference_lastfm_settings");
		mLastFmSettingsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(SettingsActivity.this, LastfmSettings.class);
				startActivity(intent);
				return true;
			}
		});
		// Last.fm settings need an account; when one is stored, the sign-in entry instead shows
		// the account name filled into the account_signed_in_as_label format.
		if (lastfmAccount.equals("")) {
			mLastFmSettingsPreference.setEnabled(false);
		} else {
			mLastFmPreference.setTitle(R.string.account_signed_in_title);
			mLastFmPreference.setSummary(getString(R.string.account_signed_in_as_label, lastfmAccount));
		}
		
		mSkSettingsPreference = findPreference("preference_sk_settings");
		mSkSettingsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(SettingsActivity.this, SongkickSettings.class);
				startActivity(intent);
				return true;
			}
		});
		if(songkickAccount.equals("")) {
			mSkSettingsPreference.setEnabled(false);
		}
		
		Preference authorPref = findPreference("preference_app_author");
		authorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://homepage.example"));
				startActivity(intent);
				return true;
			}
		});
		
		Preference supportPref = findPreference("preference_app_support");
		supportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
			    // Sends a plain-text feedback message with subject and body prefilled, through a
			    // chooser so the user picks the mail app.
			    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			    String address[] = {"support@homepage.example", ""};
			    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, address);
			    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "GigBeat feedback");
			    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Let us know what you think...");
			    emailIntent.setType("text/plain");
			    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				return true;
			}
		});
		
		Preference whatsnewPref = findPreference("preference_show_whats_new");
		whatsnewPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(SettingsActivity.this, WhatsNewActivity.class);
				// Flags this launch of the what's new screen as coming from settings.
				intent.putExtra("isSettings", true);
				startActivity(intent);
				return true;
			}
		});
		
		mFoursquarePreference = findPreference("preference_foursquare_account");
		mFoursquarePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Foursquare and Rdio sign-in run in DialogCompatActivity, which learns which
				// dialog to show from the type extra.
				Intent dialogIntent = new Intent(SettingsActivity.this, DialogCompatActivity.class);
				// foursquare sign-in dialog
				dialogIntent.putExtra("type", DialogCompatActivity.DIALOG_FOURSQUARE);
				startActivity(dialogIntent);
				return true;
			}
		});
		
		mFoursquareSettingsPreference = findPreference("preference_foursquare_settings");
		mFoursquareSettingsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(SettingsActivity.this, FoursquareSettings.class);
				startActivity(intent);
				return true;
			}
		});
		
		mRdioPreference = findPreference("preference_rdio_account");
		mRdioSettingsPreference = findPreference("preference_rdio_settings");
		
		// Rdio counts as signed in when a token is stored, not a login name as for the other
		// services.
		String token = mPrefs.getString("rdio.token", "");
		if (!token.equals("")) {
			mRdioPreference.setEnabled(false);
			mRdioSettingsPreference.setEnabled(true);
		} else {
			mRdioPreference.setEnabled(true);
			mRdioSettingsPreference.setEnabled(false);
		}
		
		mRdioPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent dialogIntent = new Intent(SettingsActivity.this, DialogCompatActivity.class);
				// rdio sign-in dialog
				dialogIntent.putExtra("type", DialogCompatActivity.DIALOG_RDIO);
				startActivity(dialogIntent);
				return true;
			}
		});
		
		mRdioSettingsPreference = findPreference("preference_rdio_settings");
		mRdioSettingsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(SettingsActivity.this, RdioSettings.class);
				startActivity(intent);
				return true;
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Re-reads the stored values on every resume, so a sign-in completed in another screen
		// shows as soon as the user comes back.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		String skAccount = mPrefs.getString("songkick.login", "");
		String lastfmAccount = mPrefs.getString("lastfm.login", "");
		String foursquarePreference = mPrefs.getString("foursquare.auth", "");
		String rdioAccount = mPrefs.getString("rdio.token", "");
		
		if (skAccount.equals("")) {
			mSkPreference.setEnabled(true);
			mSkSettingsPreference.setEnabled(false);
			mSkPreference.setTitle(R.string.preference_title_sk_account);
			mSkPreference.setSummary(R.string.preference_summary_sk_account);
		} else {
			mSkPreference.setEnabled(false);
			mSkSettingsPreference.setEnabled(true);
			mSkPreference.setTitle(R.string.account_signed_in_title);
			mSkPreference.setSummary(getString(R.string.account_signed_in_as_label, skAccount));
		}
		
		if (lastfmAccount.equals("")) {
			mLastFmPreference.setEnabled(true);
			mLastFmSettingsPreference.setEnabled(false);
			mLastFmPreference.setTitle(R.string.preference_title_lastfm_account);
			mLastFmPreference.setSummary(R.string.preference_summary_lastfm_account);
		} else {
			mLastFmPreference.setEnabled(false);
			mLastFmSettingsPreference.setEnabled(true);
			mLastFmPreference.setTitle(R.string.account_signed_in_title);
			mLastFmPreference.setSummary(getString(R.string.account_signed_in_as_label, lastfmAccount));
		}
		
		// Foursquare state comes from the stored auth value, and its signed-in summary is a fixed
		// string rather than an account name.
		if (foursquarePreference.equals("")) {
			mFoursquarePreference.setEnabled(true);
			mFoursquareSettingsPreference.setEnabled(false);
			mFoursquarePreference.setTitle(R.string.preference_title_foursquare_account);
			mFoursquarePreference.setSummary(R.string.preference_summary_foursquare);
		} else {
			mFoursquarePreference.setEnabled(false);
			mFoursquareSettingsPreference.setEnabled(true);
			mFoursquarePreference.setTitle(R.string.account_signed_in_title);
			mFoursquarePreference.setSummary(R.string.account_signed_in_fsq);
		}
		
		// Rdio follows the same pattern, keyed on the stored token, with its own fixed signed-in
		// summary.
		if (rdioAccount.equals("")) {
			mRdioPreference.setEnabled(true);
			mRdioSettingsPreference.setEnabled(false);
			mRdioPreference.setTitle(R.string.preference_title_rdio_account);
			mRdioPreference.setSummary(R.string.preference_summary_rdio_account);
		} else {
			mRdioPreference.setEnabled(false);
			mRdioSettingsPreference.setEnabled(true);
			mRdioPreference.setTitle(R.string.account_signed_in_title);
			mRdioPreference.setSummary(R.string.account_signed_in_rdio);
		}
	}
}
