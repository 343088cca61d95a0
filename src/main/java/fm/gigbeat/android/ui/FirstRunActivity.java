/*
 * First-run screen that hosts the skip fragment and the cloud services fragment, with every action
 * bar and options menu suppressed. Each onResume, including on returning from another screen,
 * checks the stored preferences: any saved login or token, or a completed scan, relabels the skip
 * button as done. It then asks the services fragment to refresh its account states.
 */
package fm.gigbeat.android.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import fm.gigbeat.android.R;
import fm.gigbeat.android.util.EulaHelper;

public class FirstRunActivity extends BaseActivity {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_firstrun);

		getActivityHelper().setupActionBar(null, 0);

	}

	/**
	 * Returning false here and in the next two methods keeps any menu from showing.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public boolean onCreateActionBarMenu(Menu menu) {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Each key is only tested for presence; its value is not read.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		if (settings.contains("songkick.login") ||
			settings.contains("lastfm.login") ||
			settings.contains("rdio.token") ||
			EulaHelper.isScanComplete(this)) {
				FirstRunSkipFragment frag = (FirstRunSkipFragment) getSupportFragmentManager().findFragmentById(R.id.skip_fragment);
				// Both fragment lookups are null-checked, so a layout without one of them just
				// skips that step.
				if (frag != null) {
					frag.setSkipButtonText(R.string.skip_text_done);
				}
		}

		CloudServicesFragment services = (CloudServicesFragment) getSupportFragmentManager().findFragmentById(R.id.cloudservices_fragment);
		if (services != null) {
			services.updateAccountStates();
		}
	}


}
