package fm.gigbeat.android.util;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ShareActionProvider;

import fm.gigbeat.android.R;
import fm.gigbeat.android.ui.HomeActivity;

/**
 * Sets up an activity's action bar: its title and the home icon, which is an "up" button on
 * every screen but the home screen.
 *
 * The platform's action bar (Honeycomb and later) is the one used. The members for a compat
 * action bar built from menu items, which an older platform would need, have no bar to work on:
 * they add nothing and find no buttons, and callers fall back to the menu items themselves.
 */
public class ActivityHelper {

	/** Package-visible for EulaHelper.launchWizard, which starts the wizard from it. */
	final Activity mActivity;

	public static ActivityHelper createInstance(Activity activity) {
		return new ActivityHelper(activity);
	}

	private ActivityHelper(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Called once the content view is set. A null title leaves the bar without title text; the
	 * callers give no colour (0), and the native action bar keeps the theme's.
	 */
	public void setupActionBar(String title, int color) {
		// getActionBar returns null when the window has no action bar, so each setup step checks
		// for it.
		ActionBar actionBar = mActivity.getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(title != null);
			actionBar.setTitle(title);
		}
	}

	/** The home screen is the top of the app: its icon is not an up button. */
	public void setupHomeActivity() {
		ActionBar actionBar = mActivity.getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			// Also keeps the home icon from being tapped at all.
			actionBar.setHomeButtonEnabled(false);
		}
	}

	/** Any other screen's icon leads up to the home screen (see onOptionsItemSelected). */
	public void setupSubActivity() {
		ActionBar actionBar = mActivity.getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/** The native action bar needs nothing once the activity is created. */
	public void onPostCreate(Bundle savedInstanceState) {
	}

	public void setActionBarTitle(CharSequence title) {
		ActionBar actionBar = mActivity.getActionBar();
		if (actionBar != null) {
			// The title is shown again here, because setupActionBar hides it when given a null
			// title.
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(title);
		}
	}

	/**
	 * The compat action bar's button for a menu item. The native action bar has no such buttons,
	 * so this is null; callers then mark the menu item itself.
	 */
	public View getActionButton(int menuItemId) {
		return null;
	}

	/** The native action bar shows the menu's items itself: there is no button to add. */
	public void addActionButtonCompatFromMenuItem(MenuItem item) {
	}

	/** Hands the intent to the share item's ShareActionProvider, when the menu gives it one. */
	public void setShareActionIntent(Menu menu, Intent intent) {
		MenuItem shareItem = menu.findItem(R.id.menu_share);
		// A menu without the share item, or one whose provider is not a ShareActionProvider, is
		// left alone.
		ActionProvider provider = shareItem != null ? shareItem.getActionProvider() : null;
		if (provider instanceof ShareActionProvider) {
			((ShareActionProvider) provider).setShareIntent(intent);
		}
	}

	/**
	 * The home icon goes back to the home screen, closing the screens above it. Other items are
	 * left to the activity.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent intent = new Intent(mActivity, HomeActivity.class);
			// CLEAR_TOP finishes the screens above an existing home screen in the task, rather
			// than stacking a new one on top of them.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mActivity.startActivity(intent);
			// True marks the item as handled; false lets the activity handle its own items.
			return true;
		}
		return false;
	}
}
