package fm.gigbeat.android.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

/**
 * An activity with panes (the tablet screens). Opening another screen from it can put that
 * screen's fragments into the panes instead of starting it: see
 * onSubstituteFragmentForActivityLaunch.
 */
public abstract class BaseMultiPaneActivity extends BaseActivity {

	/**
	 * When the activity the intent names has substitutes here, each fragment replaces the one in
	 * its container, with the intent's extras as its arguments; otherwise the activity starts.
	 */
	@Override
	public void openActivityOrFragment(Intent intent) {
		// Resolves implicit intents too. An intent that no activity handles gives null and is
		// passed to startActivity unchanged.
		ComponentName component = intent.resolveActivity(getPackageManager());
		FragmentReplaceInfo[] infos = null;
		if (component != null) {
			infos = onSubstituteFragmentForActivityLaunch(component.getClassName());
		}
		if (infos == null) {
			super.openActivityOrFragment(intent);
			return;
		}
		// Each substitute is committed in its own transaction, in array order. Each gets the
		// intent's extras, or null when there are none.
		for (FragmentReplaceInfo info : infos) {
			replaceFragment(info, intent.getExtras());
		}
	}

	/**
	 * The fragments that stand in for the named activity inside this one, or null to start it.
	 */
	protected abstract FragmentReplaceInfo[] onSubstituteFragmentForActivityLaunch(String activityClassName);

	/**
	 * Support fragments go to the support fragment manager, platform fragments
	 * (android.app.Fragment) to the platform's. A container id of 0 adds the fragment without a
	 * container.
	 */
	private void replaceFragment(FragmentReplaceInfo info, Bundle args) {
		String className = info.mFragmentClass.getName();
		// Any class that is not a support Fragment is taken to be a platform fragment.
		if (Fragment.class.isAssignableFrom(info.mFragmentClass)) {
			Fragment fragment = Fragment.instantiate(this, className, args);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if (info.mContainerId == 0) {
				ft.add(fragment, info.mTag);
			} else {
				ft.replace(info.mContainerId, fragment, info.mTag);
			}
			// commit is asynchronous, so the fragment appears on a later pass of the main loop and
			// not before this method returns.
			ft.commit();
		} else {
			android.app.Fragment fragment = android.app.Fragment.instantiate(this, className, args);
			android.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
			if (info.mContainerId == 0) {
				ft.add(fragment, info.mTag);
			} else {
				ft.replace(info.mContainerId, fragment, info.mTag);
			}
			ft.commit();
		}
	}

	/** A fragment class to instantiate, its tag, and the id of the container it goes into. */
	public static class FragmentReplaceInfo {

		private final Class<?> mFragmentClass;
		private final String mTag;
		private final int mContainerId;

		public FragmentReplaceInfo(Class<?> fragmentClass, String tag, int containerId) {
			mFragmentClass = fragmentClass;
			mTag = tag;
			mContainerId = containerId;
		}
	}
}
