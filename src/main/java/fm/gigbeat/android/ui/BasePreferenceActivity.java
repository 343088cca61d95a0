package fm.gigbeat.android.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import fm.gigbeat.android.util.ActivityHelper;

/**
 * The base of the settings screens: the action bar helper, as BaseActivity has it. Every settings
 * screen is a sub-screen, so its home icon leads up.
 */
public abstract class BasePreferenceActivity extends PreferenceActivity {

	final ActivityHelper mActivityHelper = ActivityHelper.createInstance(this);

	public ActivityHelper getActivityHelper() {
		return mActivityHelper;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Runs after the activity's own onCreate has finished, so the screen is already set up.
		super.onPostCreate(savedInstanceState);
		mActivityHelper.setupSubActivity();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The helper gets the item first; items it does not handle go to the framework.
		return mActivityHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}
}
