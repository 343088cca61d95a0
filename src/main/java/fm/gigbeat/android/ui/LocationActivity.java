/*
 * Shows two pages of location favorites, cities and venues, and feeds them a Songkick metro area
 * found from a typed search or from the device location. onCreate picks search or default mode
 * from the intent action. In default mode each onResume builds a location finder and, if the
 * network is connected, starts a geo search from the last known location; later location changes
 * start further geo searches. Each search runs in LocationSearchTask off the UI thread and reports
 * through mSearchListener, which hands the first metro id to each page fragment. The pager adapter
 * caches its fragments so the listener reaches the same instances the pager shows.
 */
package fm.gigbeat.android.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import fm.gigbeat.android.R;
import fm.gigbeat.android.jni.NativeKeys;
import fm.gigbeat.android.location.LastLocationFinder;
import fm.gigbeat.android.net.HttpResponseException;
import fm.gigbeat.android.net.HttpUtils;
import fm.gigbeat.android.parser.SongkickParser;
import fm.gigbeat.android.songkick.Metro;
import fm.gigbeat.android.util.AnalyticsUtils;
import fm.gigbeat.android.util.NetworkUtils;
import fm.gigbeat.android.util.PlatformFactory;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationActivity extends BaseActivity implements LocationListener {

    /**
     * Mode values for mAction, which is also passed into each page fragment.
     */
    public static final int ACTION_DEFAULT = 0;
    public static final int ACTION_SEARCH = 1;

    private PagerAdapter mAdapter;
    private int mAction = ACTION_DEFAULT;
    /**
     * Set only by onRequestLocation, so it stays null in search mode.
     */
    private LastLocationFinder mFinder;

    /**
     * Creates the new activity.
     * @param savedInstanceState the last saved instance state of the Activity,
     * or null if none.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        // Search mode is chosen only by the ACTION_SEARCH intent action, and its query arrives in
        // the query extra.
        if (getIntent().getAction() != null &&
                getIntent().getAction().equals(Intent.ACTION_SEARCH)) {
            mAction = ACTION_SEARCH;
        }

        if (mAction == ACTION_DEFAULT) {
            getActivityHelper().setupActionBar(getString(R.string.locations_title), 0);
        } else {
            getActivityHelper().setupActionBar(getString(R.string.search_results_title), 0);
        }

        AnalyticsUtils.getInstance(this).trackPageView("/LocationList");

        // Locations activity view pager
        mAdapter = new PagerAdapter(getSupportFragmentManager(), this);
        final ViewPager pager = (ViewPager)findViewById(R.id.location_pager);
        pager.setAdapter(mAdapter);
        pager.setCurrentItem(0);

        if (mAction == ACTION_SEARCH) {
            final String query = getIntent().getStringExtra("query");

            // Search mode runs one query search at creation and no location search.
            onSearch(query);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getActivityHelper().setupSubActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new finder and a geo search are started on every resume, except on a search's
        // screen, whose results the geo search's would replace.
        if (mAction == ACTION_DEFAULT) {
            onRequestLocation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Make sure user isn't waiting for location updates...
        try {
            // In search mode mFinder was never set; the exception that causes, like any thrown by
            // cancel, is caught and logged.
            mFinder.cancel();
        } catch (Exception ex) {
            Log.w("Gigbeat", "Error stopping location finder: " + ex.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("Gigbeat", "Data: " + data.getExtras().getString("test"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search results screen leaves out the base menu items but still reports the menu as
        // handled.
        if (mAction != ACTION_SEARCH) {
            super.onCreateOptionsMenu(menu);
        }

        return true;
    }

    @Override
    public boolean onCreateActionBarMenu(Menu menu) {
        if (mAction != ACTION_SEARCH) {
            super.onCreateActionBarMenu(menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void onRequestLocation() {
        mFinder = PlatformFactory.getLastLocationFinder(this);
        // This activity is registered as the listener before any lookup, so a later fix reaches
        // onLocationChanged even when no last location is returned below.
        mFinder.setChangedLocationListener(this);

        // Without a network connection no search starts, though the listener stays registered.
        if (NetworkUtils.isConnectedToNetwork(this)) {
            final Location location = mFinder.getLastBestLocation(25, 0);
            if (location != null) {
                // The coordinates become the location parameter; for example, latitude 51.5 and
                // longitude -0.12 give geo:51.5,-0.12.
                final String geo = "geo:" + location.getLatitude() + "," + location.getLongitude();
                final LocationSearchTask task = new LocationSearchTask();

                task.setOnSearchCompletedListener(mSearchListener);
                task.setSearchType(LocationSearchTask.TYPE_GEO);
                task.execute(new String[] { geo });
            }
        }
    }

    private void onSearch(final String query) {
        final LocationSearchTask task = new LocationSearchTask();

        task.setOnSearchCompletedListener(mSearchListener);
        task.setSearchType(LocationSearchTask.TYPE_QUERY);
        task.execute(new String[]{ query });
    }

    /**
     * Receives the search type, the query or geo string that was sent, and the parsed metros.
     */
    public interface OnSearchCompletedListener {
        public void onSearchCompleted(int type, String query, Metro[] results);
    }

    protected OnSearchCompletedListener mSearchListener = new OnSearchCompletedListener() {
        @Override
        public void onSearchCompleted(int type, String query, Metro[] results) {
            // Every page gets the same result, reached through getItem so that the cached fragment
            // instances are the ones updated.
            for (int i = 0; i < mAdapter.getCount(); i++) {
                final LocationFavoriteFragment fragment = (LocationFavoriteFragment)mAdapter.getItem(i);

                // Only the first metro is passed on; a search with no matches passes nothing.
                if (fragment != null && results.length > 0) {
                    fragment.setSearchResults(type, query, results[0].getMetroId());
                }
            }
        }
    };

    /** Searches Songkick for metro areas by name or by coordinates. */
    static class LocationSearchTask extends AsyncTask<String, Void, Boolean> {
        private static final String METRO_SEARCH = "https://api.songkick.com/api/3.0/search/locations.json";

        public static final int TYPE_QUERY = 1;
        public static final int TYPE_GEO = 2;

        /**
         * Filled in doInBackground and read in onPostExecute; AsyncTask runs these in order, so
         * the results are visible on the UI thread without locking.
         */
        private Metro[] mMetroResults;
        private OnSearchCompletedListener mListener;
        /**
         * Zero unless set; with neither type set, the request carries only the API key.
         */
        private int mSearchType;
        private String mSearchQuery;

        public void setOnSearchCompletedListener(final OnSearchCompletedListener listener) {
            mListener = listener;
        }

        public void setSearchType(final int type) {
            mSearchType = type;
        }

        /**
         * Called on a background thread.
         */
        @Override
        protected Boolean doInBackground(final String... params) {
            final Bundle bundle = new Bundle();

            // The type picks the request parameter: query for a place name, location for a geo
            // string.
            if (mSearchType == TYPE_QUERY)
                bundle.putString("query", params[0]);

            if (mSearchType == TYPE_GEO)
                bundle.putString("location", params[0]);

            // Passed back to the listener in onPostExecute.
            mSearchQuery = params[0];

            // The API key is fetched from native code for each request.
            bundle.putString("apikey", NativeKeys.getSongkickKey());

            try {
                final String response = HttpUtils.openUrl(METRO_SEARCH, 1, bundle);

                // A null response falls through to return false, the same as an HTTP or JSON
                // error.
                if (response != null) {
                    final JSONObject json = new JSONObject(response);
                    final JSONObject resultsPage = json.getJSONObject("resultsPage");
                    final JSONObject results = resultsPage.getJSONObject("results");
                    // The expected shape is resultsPage.results.location as an array; if any level
                    // is missing, a JSONException is thrown and the task fails.
                    final JSONArray locations = results.getJSONArray("location");

                    // Store results in an array.
                    mMetroResults = SongkickParser.parseMetroResults(locations);

                    return true;
                }
            }  catch (HttpResponseException ex) {
                Log.e("Gigbeat", "Error with HTTP: " + ex.toString());
            } catch (JSONException ex) {
                Log.e("Gigbeat", "Error with JSON: " + ex.toString());
            }

            return false;
        }

        /**
         * Called on the UI thread.
         */
        @Override
        protected void onPostExecute(final Boolean result) {
            // A failed search reaches no listener, so the pages keep their previous results.
            if (result && mListener != null) {
                mListener.onSearchCompleted(mSearchType, mSearchQuery, mMetroResults);
            }
        }
    }

    class PagerAdapter extends FragmentPagerAdapter {
        public static final int NUM_PAGES = 2;

        /**
         * Cached so that getItem returns the same instance on each call, which mSearchListener
         * relies on.
         */
        private LocationFavoriteFragment[] mFragments = new LocationFavoriteFragment[NUM_PAGES];
        /**
         * Only page titles use the context, and they fall back to Gigbeat if it has been
         * collected.
         */
        private WeakReference<Context> mContextRef;

        public PagerAdapter(FragmentManager fragmentManager, Context context) {
            super(fragmentManager);

            mContextRef = new WeakReference<Context>(context);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public String getPageTitle(final int position) {
            final Context context = mContextRef.get();

            if (context == null) return "Gigbeat";

            switch (position) {
                case 0:
                    return context.getString(R.string.pager_my_cities).toUpperCase();
                case 1:
                    return context.getString(R.string.pager_my_venues).toUpperCase();
            }

            // Also returned for any position other than 0 or 1.
            return "Gigbeat";
        }

        @Override
        public Fragment getItem(final int position) {
            // Positions beyond NUM_PAGES - 1 throw an array index exception. After a recreation
            // the pages are the retained fragments that the pager restored under its own tags.
            if (mFragments[position] == null) {
                mFragments[position] = (LocationFavoriteFragment)getSupportFragmentManager()
                        .findFragmentByTag("android:switcher:" + R.id.location_pager + ":" + position);
            }
            if (mFragments[position] == null) {
                mFragments[position] = LocationFavoriteFragment.newInstance(position, mAction);
                // Retained so the fragment instance survives a configuration change and can be
                // found again under its pager tag.
                mFragments[position].setRetainInstance(true);
            }

            return mFragments[position];
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each location update starts a fresh geo search, the same way onRequestLocation does.
        if (location != null) {
            final String geo = "geo:" + location.getLatitude() + "," + location.getLongitude();
            final LocationSearchTask task = new LocationSearchTask();

            task.setOnSearchCompletedListener(mSearchListener);
            task.setSearchType(LocationSearchTask.TYPE_GEO);
            task.execute(new String[] { geo });
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // TODO Need to inform user if location option has been disabled.
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // TODO Need to handle if the provider become temporarily or permanently
        // unavailable.
    }

    @Override
    public void onProviderEnabled(String provider) {
        // TODO Need to handle location...
    }
}
