/*
 * Shows the user's favorites as a two-page pager of FavoritesFragment instances, with past gigs at
 * index 0 and upcoming gigs at 1. On creation it records a page view for analytics and cancels
 * notification id 2. The pager adapter holds the activity only weakly, for page titles, and keeps
 * each page's fragment once built.
 */
package fm.gigbeat.android.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;

import fm.gigbeat.android.R;
import fm.gigbeat.android.util.AnalyticsUtils;
import fm.gigbeat.android.util.UIUtils;

import java.lang.ref.WeakReference;

public class FavoritesActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_favorites);

        // Actionbar setup
        getActivityHelper().setupActionBar(getString(R.string.favorites_title), 0);

        AnalyticsUtils.getInstance(this).trackPageView("/FavoritesList");

        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager(), this);
        ViewPager pager = (ViewPager) findViewById(R.id.favorites_pager);

        pager.setAdapter(adapter);
        // Index 1 is the upcoming gigs page, so the pager opens on upcoming rather than past gigs.
        pager.setCurrentItem(1);

        NotificationManager notifManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notifManager.cancel(2);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        getActivityHelper().setupSubActivity();
    }

    @Override
    public boolean onCreateActionBarMenu(Menu menu) { return false; }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // On Honeycomb and later the legacy menu items are inflated here; on earlier platforms the
        // base class builds the menu. Both paths return true so the menu is shown.
        if (UIUtils.isHoneycomb()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.default_legacy_items, menu);
            return true;
        } else {
            super.onCreateOptionsMenu(menu);
            return true;
        }
    }

    static class PagerAdapter extends FragmentPagerAdapter {
        public static final int NUM_PAGES = 2;
        /**
         * Held weakly so the adapter does not keep the activity alive. Titles fall back to a fixed
         * literal once the context is collected.
         */
        private WeakReference<Context> mContextRef;
        /**
         * One cached fragment per page, filled lazily in getItem.
         */
        private FavoritesFragment[] mFragments = new FavoritesFragment[NUM_PAGES];

        public PagerAdapter(FragmentManager fragmentManager, Context context) {
            super(fragmentManager);
            mContextRef = new WeakReference<Context>(context);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public String getPageTitle(int position) {
            String title;
            Context context = mContextRef.get();

            if (context == null) {
                title = "Gigbeat";
            } else {
                switch(position) {
                    case 0:
                        // Titles for pages 0 and 1 are upper-cased; any other position gets the
                        // upcoming title without upper-casing.
                        title = context.getString(R.string.pager_past_gigs).toUpperCase();
                        break;
                    case 1:
                        title = context.getString(R.string.pager_upcoming_gigs).toUpperCase();
                        break;
                    default:
                        title = context.getString(R.string.pager_upcoming_gigs);
                        break;
                }
            }

            return title;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 and 1 fit the array, and any other index throws
            // ArrayIndexOutOfBoundsException. The cache lasts only as long as this adapter
            // instance.
            if (mFragments[position] == null) {
                mFragments[position] = FavoritesFragment.newInstance(position);
            }
            return mFragments[position];
        }
    }
}
