/*
 * Hosts the Songkick login fragment, hides all menus, and closes itself on every resume once a
 * Songkick username is stored in the default shared preferences.
 */
package fm.gigbeat.android.account;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import fm.gigbeat.android.R;
import fm.gigbeat.android.ui.BaseActivity;

public class SongkickLoginActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sk_login);
        getActivityHelper().setupActionBar(null, 0);

        SongkickLoginFragment skFragment = (SongkickLoginFragment) getSupportFragmentManager()
            .findFragmentById(R.id.sk_login_fragment);

        // Keeps the fragment instance when the activity is recreated; the null check covers a
        // layout without that id.
        if (skFragment != null)
            skFragment.setRetainInstance(true);

    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs on first display and on every return, for example back from artist
        // selection after a successful login, so the activity closes then.
        checkForAccount();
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

    /**
     * Checks if an account has already been set up for this application [Songkick only].  If
     * so, finish().
     */
    private void checkForAccount() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SongkickLoginActivity.this);

        // The empty default means a missing key and a stored empty string both count as no
        // account.
        if (!prefs.getString("songkick.login", "").equals("")) {
            finish();
        }
    }
}
