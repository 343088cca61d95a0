/*
 * Shows the user's artists in a three-page ViewPager of ArtistPageFragment instances and offers a
 * menu item that opens search. Pages are built by the nested PagerAdapter, which titles them from
 * string resources through a weakly held context.
 */
package fm.gigbeat.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import fm.gigbeat.android.R;
import fm.gigbeat.android.util.AnalyticsUtils;
import fm.gigbeat.android.util.UIUtils;

import java.lang.ref.WeakReference;

public class ArtistsActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_artists);
		getActivityHelper().setupActionBar(getString(R.string.artists_title), 0);

		AnalyticsUtils.getInstance(this).trackPageView("/ArtistsList");

		PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager(),
				this);
		ViewPager pager = (ViewPager) findViewById(R.id.artist_pager);
		pager.setAdapter(adapter);
		// Opens on page 1, the middle "all artists" page, instead of page 0.
		pager.setCurrentItem(1);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getActivityHelper().setupSubActivity();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// On Honeycomb and later the artist menu is inflated here; on earlier versions the base
		// activity handles the menu, and onCreateActionBarMenu inflates the same items.
		if (UIUtils.isHoneycomb()) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.artist_menu_items, menu);
		} else {
			super.onCreateOptionsMenu(menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.menu_add:
			// The add item opens the search UI instead of a screen of its own.
			super.onSearchRequested();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public boolean onCreateActionBarMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.artist_menu_items, menu);
		return true;
	}

	static class PagerAdapter extends FragmentPagerAdapter {

		public static final int NUM_PAGES = 3;
		private ArtistPageFragment[] mFragments = new ArtistPageFragment[NUM_PAGES];
		/**
		 * A weak reference keeps the adapter from holding the activity alive; titles fall back
		 * when it has been cleared.
		 */
		private WeakReference<Context> mContextRef;

		public PagerAdapter(FragmentManager fm, Context context) {
			super(fm);
			mContextRef = new WeakReference<Context>(context);
			for (int i = 0; i < NUM_PAGES; i++) {
				// All pages are created up front with their index, so getItem normally returns
				// these same instances.
				mFragments[i] = ArtistPageFragment.newInstance(i);
			}
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}

		@Override
		public String getPageTitle(int position) {
			// Returned when the context is gone; any position beyond 2 gets the "all" title
			// without upper-casing.
			String result = "Gigbeat";
			Context context = mContextRef.get();
			if (context == null) {
				return result;
			}

			switch (position) {
			case 0:
				result = context.getString(R.string.artist_pager_near)
						.toUpperCase();
				break;
			case 1:
				result = context.getString(R.string.artist_pager_all)
						.toUpperCase();
				break;
			case 2:
				result = context.getString(R.string.artist_pager_recommended)
						.toUpperCase();
				break;
			default:
				result = context.getString(R.string.artist_pager_all);
				break;
			}
			return result;
		}

		@Override
		public Fragment getItem(int position) {
			// Recreates a page only if its slot is empty; a position outside 0 to 2 would overrun
			// the array.
			if (mFragments[position] == null) {
				mFragments[position] = ArtistPageFragment.newInstance(position);
			}
			return mFragments[position];
		}
	}
}
