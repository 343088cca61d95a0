/*
 * Shows the user's artists as grids under three action-bar tabs, "Your artists", "Recommended" and
 * "Near you", each backed by its own ArtistGridFragment. onCreate inflates the layout and then
 * builds the tabs. Each tab's TabListener adds its fragment on the first selection and afterwards
 * only hides and shows it, so a grid keeps its state across tab switches. The filter side list is
 * visible only while "Your artists" is selected. The add menu item opens the search UI.
 */
package fm.gigbeat.android.ui.tablet;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import fm.gigbeat.android.R;
import fm.gigbeat.android.ui.BaseMultiPaneActivity;
import fm.gigbeat.android.util.UIUtils;

public class ArtistGridActivity extends BaseMultiPaneActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_artist_grid);
		// Must follow setContentView: adding the first tab selects it, and onTabSelected then
		// looks up artist_grid_filter_fragment and adds into artist_grid_container, both of which
		// come from this layout.
		buildActionBarNav();		
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
        getActivityHelper().setupSubActivity();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// On Honeycomb the items are inflated straight into the options menu; otherwise the base
		// class builds the menu. Returning true keeps the menu shown in either case.
		if (UIUtils.isHoneycomb())
			getMenuInflater().inflate(R.menu.artist_menu_items, menu);
		else
			super.onCreateOptionsMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			// The add item is consumed here and opens the search UI, so the base class never
			// receives it.
			case R.id.menu_add:
				super.onSearchRequested();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}		
		
		return handled;
	}
	
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateActionBarMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.artist_menu_items, menu);
        return true;
    }
    
	@Override
	protected FragmentReplaceInfo[] onSubstituteFragmentForActivityLaunch(
			String activityClassName) {
		
		// Only a launch of this same activity class is replaced, by a grid fragment tagged
		// "artist-grid-fragment"; any other class name gets null.
		if (ArtistGridActivity.class.getName().equals(activityClassName))
            return new FragmentReplaceInfo[] {
                    new FragmentReplaceInfo(
                    		ArtistGridFragment.class, "artist-grid-fragment", 0) };
        return null;

	}
	
	private void buildActionBarNav() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			actionBar.setDisplayShowTitleEnabled(false);
			
			// Each tag both names the fragment in the fragment manager and selects the filter in
			// onTabSelected, so these strings must match the ones checked there.
			// ArtistGridFilterFragment also looks up "artist-fragment".
			ActionBar.Tab currentTab = actionBar.newTab();
			currentTab.setText("Your artists");
			currentTab.setTabListener(new TabListener<ArtistGridFragment>(this, "artist-fragment", ArtistGridFragment.class));
			actionBar.addTab(currentTab);
	
			currentTab = actionBar.newTab();
			currentTab.setText("Recommended");
			currentTab.setTabListener(new TabListener<ArtistGridFragment>(this, "recommended-fragment", ArtistGridFragment.class));
			actionBar.addTab(currentTab);

			currentTab = actionBar.newTab();
			currentTab.setText("Near you");
			currentTab.setTabListener(new TabListener<ArtistGridFragment>(this, "nearby-fragment", ArtistGridFragment.class));
			actionBar.addTab(currentTab);
		}
		
	}
	
	/**
	 * Keeps one fragment per tab, which is added once and then hidden or shown as the tab loses or
	 * gains selection.
	 */
	public static class TabListener<T extends Fragment> implements ActionBar.TabListener {
		
		private final Activity mActivity;
		private final String mTag;
		private final Class<T> mClass;
		/**
		 * Null until the first selection, unless the fragment manager restored a fragment with
		 * this tag.
		 */
		private Fragment mFragment;
		
		public TabListener(Activity activity, String tag, Class<T> clz) {
			mActivity = activity;
			mTag = tag;
			mClass = clz;
			// After a restart the fragment manager has brought this tab's grid back; it starts
			// hidden, as an unselected tab's grid is.
			mFragment = activity.getFragmentManager().findFragmentByTag(tag);
			if (mFragment != null && !mFragment.isHidden()) {
				activity.getFragmentManager().beginTransaction().hide(mFragment).commit();
			}
		}
		
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			// The sub-filter list applies only to the user's own artists, so it is removed from
			// layout for the other two tabs.
			if (mTag.equals("artist-fragment"))
				mActivity.findViewById(R.id.artist_grid_filter_fragment).setVisibility(View.VISIBLE);
			else
				mActivity.findViewById(R.id.artist_grid_filter_fragment).setVisibility(View.GONE);
			
			// First selection: the tag is mapped to a FILTER_KEY value, for example
			// "nearby-fragment" to FILTER_NEAR (3). Only one of the three branches matches any
			// given tag.
			if(mFragment == null) {
				
				Bundle args = new Bundle();
				if (mTag.equals("recommended-fragment")) {
					args.putInt(ArtistGridFragment.FILTER_KEY, ArtistGridFragment.FILTER_RECOMMENDED);
					mFragment = Fragment.instantiate(mActivity, mClass.getName(), args);
				}
				if (mTag.equals("nearby-fragment")) {
					args.putInt(ArtistGridFragment.FILTER_KEY, ArtistGridFragment.FILTER_NEAR);
					mFragment = Fragment.instantiate(mActivity, mClass.getName(), args);
				}
				if (mTag.equals("artist-fragment")) {
					args.putInt(ArtistGridFragment.FILTER_KEY, ArtistGridFragment.FILTER_ALL);
					mFragment = Fragment.instantiate(mActivity, mClass.getName(), args);
				}

				// Added under mTag so that the constructor can find it again after a restart.
				ft.add(R.id.artist_grid_container, mFragment, mTag);
			}
			else {
				// Re-showing an existing grid reruns its query with null args, so the query reads
				// the fragment's own arguments and picks up any sub filter written into them in
				// the meantime.
				ft.show(mFragment);
				((ArtistGridFragment)mFragment).queryForArtists(null);
			}
			
		}
	    /**
	     * Hides rather than removes the fragment, so its adapter and cursor survive until the tab
	     * is selected again.
	     */
	    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	    	if(mFragment != null) {
	    		ft.hide(mFragment);
	    	}
	    	
	    }

	    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	    	
	    }
	}
}
