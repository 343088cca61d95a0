/*
 * Hosts a three-page swipeable screen of featured content that opens on the middle page.
 * PagerAdapter creates each page's fragment lazily: the middle page is a FeaturedMainPageFragment
 * and the outer two are FeaturedListPageFragments that take their position as page type.
 * setCurrentPage lets other code jump the pager to a given index.
 */
package fm.gigbeat.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import fm.gigbeat.android.R;
import fm.gigbeat.android.util.AnalyticsUtils;
import fm.gigbeat.android.util.UIUtils;

import java.lang.ref.WeakReference;

public class FeaturedEventsActivity extends BaseActivity {

    ViewPager mPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_featured_events);

        // Sets only the action bar title here; setupSubActivity runs later in onPostCreate.
        getActivityHelper().setupActionBar(getString(R.string.featured_str), 0);
        AnalyticsUtils.getInstance(this).trackPageView("/FeaturedList");

        final PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager(), this);

        mPager = (ViewPager)findViewById(R.id.featured_pager);
        mPager.setAdapter(adapter);
        // Index 1 is the middle, featured page.
        mPager.setCurrentItem(1);
    }

    @Override
    public boolean onCreateActionBarMenu(Menu menu) {
        // No action bar menu on this screen
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Honeycomb and later inflate the legacy items directly; earlier versions use
        // BaseActivity's menu.
        if (UIUtils.isHoneycomb()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.default_legacy_items, menu);
        } else {
            super.onCreateOptionsMenu(menu);
        }
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActivityHelper().setupSubActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void setCurrentPage(int page) {
        mPager.setCurrentItem(page);
    }

    /**
     * The context is held weakly so the adapter does not keep the activity alive.
     */
    static class PagerAdapter extends FragmentPagerAdapter {

        private WeakReference<Context> mContextRef;
        public final static int NUM_PAGES = 3;

        /**
         * Caches one fragment per position, so repeated getItem calls return the same instance.
         */
        private Fragment[] mFragments = new Fragment[NUM_PAGES];

        public PagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            mContextRef = new WeakReference<Context>(context);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public String getPageTitle(int position) {
            final Context context = mContextRef.get();
            // Falls back to a fixed title once the context has been collected, and also for
            // positions outside 0 to 2.
            if(context == null)
                return "Gigbeat";

            switch(position) {
                case 0:
                  return context.getString(R.string.label_staff_picks).toUpperCase();
                case 1:
                  return context.getString(R.string.pager_label_featured).toUpperCase();
                case 2:
                  return context.getString(R.string.pager_label_popular).toUpperCase();
            }

            return "Gigbeat";
        }

        @Override
        public Fragment getItem(int position) {
            if(mFragments[position] == null) {
                // Positions 0 and 2 match PAGE_RECENT and PAGE_POPULAR in
                // FeaturedListPageFragment.
                if(position == 1)
                    mFragments[position] = new FeaturedMainPageFragment();
                else
                    mFragments[position] = new FeaturedListPageFragment(position);
                // Retained fragments survive configuration changes along with the data they
                // downloaded.
                mFragments[position].setRetainInstance(true);
                Log.d("Gigbeat", "NEW INSTANCE CREATED");
            }
            return mFragments[position];
        }
    }
}
