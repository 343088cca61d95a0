/*
 * Shows the Twitter settings screen from the twitter_prefs resource in the shared settings layout,
 * with its own title and no click handlers.
 */
package fm.gigbeat.android.account;

import android.os.Bundle;

import fm.gigbeat.android.R;
import fm.gigbeat.android.ui.BasePreferenceActivity;

public class TwitterSettings extends BasePreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lastfm_settings);
        getActivityHelper().setupActionBar(getString(R.string.preference_twitter_settings), 0);

        addPreferencesFromResource(R.xml.twitter_prefs);

    }
}
