/*
 * Hosts the Last.fm login fragment and closes itself whenever a login is already stored, so
 * returning here after a successful sign-in goes straight back.
 */
package fm.gigbeat.android.account;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import fm.gigbeat.android.R;
import fm.gigbeat.android.ui.BaseActivity;

public class LastfmLoginActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lastfm_login);

		getActivityHelper().setupActionBar(null, 0);

		LastFmLoginFragment fragment = (LastFmLoginFragment)getSupportFragmentManager().
			findFragmentById(R.id.lastfm_login_fragment);

		if (fragment != null) {
			// Retained across configuration changes so the fragment and its listener field survive
			// a rotation while the login task runs.
			fragment.setRetainInstance(true);			
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		checkForAccount();
	}

	private void checkForAccount() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LastfmLoginActivity.this);
		String login = prefs.getString("lastfm.login", "");
		// Any non-empty stored username counts as logged in; the session key is not checked.
		if (login.equals("") == false) {			
			finish();
		} 
	}	

	@Override
	public boolean onCreateActionBarMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	
		return false;
	}
}
