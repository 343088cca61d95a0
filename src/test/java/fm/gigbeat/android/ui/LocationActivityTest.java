/*
 * Exercises the cities and venues lists of the location screen on phone and tablet. Each list is a
 * LocationFavoriteFragment whose SeparatedListAdapter puts starred entries first, under a
 * favorites header, then a nearby section found from the device's last location over the network.
 * Device.install() supplies that location, so each test decides by calling it, or not, whether a
 * nearby section can appear. Results come from background threads, so checks go through waitFor,
 * which the other screen tests also import. A tap on an entry starts that city's or venue's events
 * screen, or on a tablet shows its events in a grid beside the list.
 */
package fm.gigbeat.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.R;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.songkick.Event;
import fm.gigbeat.android.songkick.Metro;
import fm.gigbeat.android.songkick.Venue;
import fm.gigbeat.android.ui.tablet.EventPaneActivity;
import fm.gigbeat.android.ui.tablet.LocationPaneActivity;
import fm.gigbeat.android.ui.widget.EndlessEventAdapter;
import fm.gigbeat.android.ui.widget.EventGridAdapter;
import fm.gigbeat.android.ui.widget.SeparatedListAdapter;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.device.Device;
import stubs.server.StandInServers;

@RunWith(GigbeatTestRunner.class)
public class LocationActivityTest {

    @Before
    public void startServers() {
        // Runs before every test, so the nearby and search lookups have StandInServers to answer
        // them.
        StandInServers.start();
    }

    /**
     * Polls up to 500 times; each round advances the paused main looper 20 ms so posted and
     * delayed results are delivered, then sleeps 20 ms of real time so background threads can
     * finish. That allows about 10 seconds of real time before the final assertion fails the test.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The fragment is found by tag because the phone and tablet screens hold their lists under
     * different tags.
     */
    private static ListView list(FragmentActivity activity, String tag) {
        return ((LocationFavoriteFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getListView();
    }

    /**
     * Builds the FragmentPagerAdapter tag for the pager page at that position: 0 for cities, 1 for
     * venues.
     */
    private static ListView page(FragmentActivity activity, int page) {
        return list(activity, "android:switcher:" + R.id.location_pager + ":" + page);
    }

    /**
     * Passes the position as the row id too, since a null view is enough for the click listeners
     * these tests reach.
     */
    private static void tap(ListView list, int position) {
        list.performItemClick(null, position, position);
    }

    @Test
    public void starredCitiesAndVenuesComeFirstThenThoseNearbyAndEachOpensItsEvents() throws Exception {
        Device.install();
        ContentValues berlin = new ContentValues();
        berlin.put("display_name", "Berlin");
        berlin.put("country", "Germany");
        berlin.put("metro_id", "503");
        // Starring Berlin (metro 503) puts it first, under the favorites header.
        RuntimeEnvironment.getApplication().getContentResolver().insert(GigbeatContract.FavoriteCities.CONTENT_URI, berlin);
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class).setup().get();

        // Cities: the starred Berlin, then London, the metro area of the phone's last location.
        ListView cities = page(activity, 0);
        // Four rows: favorites header, Berlin, nearby header, London; waiting for a Metro at 3
        // ensures the nearby lookup has answered.
        waitFor(() -> cities.getAdapter() != null && cities.getAdapter().getCount() == 4
                && cities.getAdapter().getItem(3) instanceof Metro);
        assertEquals(activity.getString(R.string.favorites), cities.getAdapter().getItem(0));
        assertEquals(activity.getString(R.string.nearby_subtitle), cities.getAdapter().getItem(2));
        assertEquals("London", ((Metro) cities.getAdapter().getItem(3)).getDisplayName());
        // Position 1 is the starred Berlin; position 3 is London, metro 501.
        tap(cities, 1);
        Intent metroEvents = shadowOf(activity).getNextStartedActivity();
        assertEquals(MetroEventListActivity.class.getName(), metroEvents.getComponent().getClassName());
        assertEquals("503", ((Metro) metroEvents.getParcelableExtra("metro")).getMetroId());
        tap(cities, 3);
        assertEquals("501", ((Metro) shadowOf(activity).getNextStartedActivity().getParcelableExtra("metro")).getMetroId());
        // Switched to venues, the page drops the cities nearby and lists the starred venues (none).
        ((LocationFavoriteFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.location_pager + ":0")).setType(LocationFavoriteFragment.TYPE_VENUES);
        // Two rows remain: the favorites header and the notice for no starred venues.
        waitFor(() -> cities.getAdapter() != null && cities.getAdapter().getCount() == 2);

        // Venues: none starred (a notice says how to star one), then the venues of London's calendar.
        ListView venues = page(activity, 1);
        // (The two venues fill the screen: the next calendar page loads when the list is scrolled.)
        waitFor(() -> venues.getAdapter() != null && venues.getAdapter().getCount() > 4
                && venues.getAdapter().getItem(4) instanceof Venue);
        // Row 1 is the notice telling how to star a venue, and it is disabled so tapping it opens
        // nothing.
        assertEquals(activity.getString(R.string.empty_list_venues),
                ((TextView) venues.getAdapter().getView(1, null, venues).findViewById(R.id.line_one_view)).getText().toString());
        assertFalse(venues.getAdapter().isEnabled(1));
        // Row 4 is Roundhouse; the venue passed on carries its own id and the id of the metro it
        // is in.
        tap(venues, 4);
        Intent venueEvents = shadowOf(activity).getNextStartedActivity();
        assertEquals(VenueEventListActivity.class.getName(), venueEvents.getComponent().getClassName());
        Venue roundhouse = venueEvents.getParcelableExtra("venue");
        assertEquals("Roundhouse", roundhouse.getDisplayName());
        assertEquals("602", roundhouse.getVenueId());
        assertEquals("501", roundhouse.getMetroId());
    }

    @Test
    public void withoutALocationOrANetworkThereIsNoNearbySection() throws Exception {
        // No last location (the device stand-in is not installed).
        ActivityController<LocationActivity> controller = Robolectric.buildActivity(LocationActivity.class).setup();
        LocationActivity activity = controller.get();
        ListView cities = page(activity, 0);
        // Two rows: the favorites header and the empty-cities notice, with no nearby section at
        // all.
        waitFor(() -> cities.getAdapter() != null && cities.getAdapter().getCount() == 2);

        // The check goes to the adapter's sections map, keyed by the section title, rather than to
        // a row count.
        assertFalse(((SeparatedListAdapter) cities.getAdapter()).sections.containsKey(activity.getString(R.string.nearby_subtitle)));

        // Recreated (as on rotation), the screen hands what is nearby to its restored pages once there is a location.
        controller.recreate();
        Device.install();
        ListView restored = page(controller.get(), 0);
        waitFor(() -> restored.getAdapter() != null && ((SeparatedListAdapter) restored.getAdapter()).sections
                .containsKey(activity.getString(R.string.nearby_subtitle)));

        // A location, but no network.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device read as offline, although a location is now
        // installed.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        LocationActivity offline = Robolectric.buildActivity(LocationActivity.class).setup().get();
        ListView offlineCities = page(offline, 0);
        waitFor(() -> offlineCities.getAdapter() != null && offlineCities.getAdapter().getCount() == 2);

        // Absence cannot be awaited with waitFor, so about 20 rounds pass first to give a late
        // nearby result time to show up.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(((SeparatedListAdapter) offlineCities.getAdapter()).sections.containsKey(activity.getString(R.string.nearby_subtitle)));
        // With no network the page shows the empty-cities notice at row 1, as when there is no
        // location.
        assertEquals(activity.getString(R.string.empty_list_cities),
                ((TextView) offlineCities.getAdapter().getView(1, null, offlineCities).findViewById(R.id.line_one_view)).getText().toString());
    }

    @Test
    public void aSearchListsTheMatchingCities() throws Exception {
        Device.install();
        // A search intent with the query "Berlin" makes the cities page list the matching metros.
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                LocationActivity.class).setAction(Intent.ACTION_SEARCH).putExtra("query", "Berlin")).setup().get();
        ListView cities = page(activity, 0);
        waitFor(() -> cities.getAdapter() != null && cities.getAdapter().getCount() > 1 && cities.getAdapter().getItem(1) instanceof Metro);
        // The first match follows a header at row 0 and is Berlin's metro, 503.
        assertEquals("503", ((Metro) cities.getAdapter().getItem(1)).getMetroId());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletShowsTheTappedCityOrVenuesEventsInTheGridBeside() throws Exception {
        Device.install();
        ActivityController<LocationPaneActivity> controller = Robolectric.buildActivity(LocationPaneActivity.class).setup();
        LocationPaneActivity pane = controller.get();

        ListView cities = list(pane, "city-fragment");
        waitFor(() -> cities.getAdapter() != null && cities.getAdapter().getCount() == 4
                && cities.getAdapter().getItem(3) instanceof Metro);
        // Tapping London adds the "location_events" fragment and titles the pane with the city's
        // name.
        tap(cities, 3);
        waitFor(() -> pane.getSupportFragmentManager().findFragmentByTag("location_events") != null);
        assertEquals("London", ((TextView) pane.findViewById(R.id.label_location_name)).getText().toString());
        GridView grid = (GridView) pane.findViewById(R.id.event_grid_view);
        // The grid is polled until it holds six of London's events.
        waitFor(() -> grid.getAdapter().getCount() == 6);
        grid.performItemClick(null, 0, 0);
        Intent event = shadowOf(pane).getNextStartedActivity();
        assertEquals(EventPaneActivity.class.getName(), event.getComponent().getClassName());
        // Besides the event, the pane passes on the metro it was listed under.
        assertEquals("7002", ((Event) event.getParcelableExtra("event")).getId());
        assertEquals("501", ((Metro) event.getParcelableExtra("metro")).getMetroId());

        // The venues tab gets the nearby venues of the search made for the cities.
        ActionBar bar = pane.getActionBar();
        // The venues tab is created only when selected, hence the wait for its fragment.
        bar.selectTab(bar.getTabAt(1));
        waitFor(() -> pane.getSupportFragmentManager().findFragmentByTag("venue-fragment") != null);
        ListView venues = list(pane, "venue-fragment");
        // Five rows, found by the same nearby search as the cities, with O2 Academy Brixton at row
        // 3.
        waitFor(() -> venues.getAdapter() != null && venues.getAdapter().getCount() == 5);
        tap(venues, 3);
        waitFor(() -> "O2 Academy Brixton".equals(((TextView) pane.findViewById(R.id.label_location_name)).getText().toString()));
        GridView venueGrid = (GridView) pane.findViewById(R.id.event_grid_view);
        waitFor(() -> venueGrid.getAdapter().getCount() == 2);

        // A gig without performers, bound into a recycled cell, shows its own name there.
        EventGridAdapter cells = (EventGridAdapter) ((EndlessEventAdapter) venueGrid.getAdapter()).getWrappedAdapter();
        Event bare = new Event();
        bare.setDisplayName("Brixton Winter Festival");
        bare.setVenue(cells.getItem(0).getVenue());
        bare.setDate(cells.getItem(0).getDate());
        // An empty performers array is the case under test: the cell has no headliner to show.
        bare.setPerformers(new Artist[0]);
        cells.addEvent(bare);
        // The view built for position 0 is passed as convertView for the new event at position 2,
        // so a filled cell is reused and must have its headliner label replaced.
        View cell = cells.getView(2, cells.getView(0, null, venueGrid), venueGrid);
        assertEquals("Brixton Winter Festival", ((TextView) cell.findViewById(R.id.grid_headliner_label)).getText().toString());

        // Turned, the screen keeps its two lists and shows the cities.
        ViewGroup lists = (ViewGroup) controller.recreate().get().findViewById(R.id.location_grid_fragment);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, lists.getChildCount());
        assertEquals(View.VISIBLE, lists.getChildAt(0).getVisibility());
        // The cities list is visible and the venues list gone after the rebuild.
        assertEquals(View.GONE, lists.getChildAt(1).getVisibility());
    }
}
