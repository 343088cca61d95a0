/*
 * Tests ArtistDetailActivity's tour and profile tabs, plus ArtistEventsActivity with
 * ArtistEventService, after StandInServers.start(). Every AsyncTask is made to run inline on the
 * thread that starts it, so most loads begin during launch. ArtistScreens.waitFor then idles the
 * main looper until an adapter reaches the expected state, and rows turns each row's visible texts
 * into one string for comparison. launch builds the activity from an Artist extra, adding
 * filterNear when asked. Further tests cover playing media, starring and unstarring from the menu,
 * the offline empty views, a profile that arrives after its fragment is detached, and the events
 * service's status reports.
 */
package fm.gigbeat.android.ui;

import static fm.gigbeat.android.ui.ArtistScreens.DAY;
import static fm.gigbeat.android.ui.ArtistScreens.artist;
import static fm.gigbeat.android.ui.ArtistScreens.rows;
import static fm.gigbeat.android.ui.ArtistScreens.texts;
import static fm.gigbeat.android.ui.ArtistScreens.waitFor;
import static fm.gigbeat.android.ui.EventDetailActivityTest.cursorLeftOpenIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.R;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.service.ArtistEventService;
import fm.gigbeat.android.service.ArtistTourService;
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.songkick.Event;
import fm.gigbeat.android.ui.artist.ArtistDetailInfoFragment;
import fm.gigbeat.android.ui.artist.ArtistDetailTourFragment;
import fm.gigbeat.android.ui.artist.ArtistDetailViewPagerAdapter;
import fm.gigbeat.android.ui.widget.ArtistAudioAdapter;
import fm.gigbeat.android.ui.widget.ArtistInfoAdapter;
import fm.gigbeat.android.ui.widget.ArtistVideoAdapter;
import fm.gigbeat.android.ui.widget.EndlessEventAdapter;
import fm.gigbeat.android.ui.widget.EventAdapter;
import fm.gigbeat.android.ui.widget.SeparatedListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StandInServers;

@RunWith(GigbeatTestRunner.class)
public class ArtistDetailActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandInServers.start();
        // Each AsyncTask's background work runs immediately on the calling thread, so a load
        // started during setup may already have finished when launch returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private ArtistDetailActivity launch(String id, String name, boolean gigbeat, boolean near) {
        Artist artist = new Artist();
        artist.setId(id);
        artist.setDisplayName(name);
        artist.setIsGigbeat(gigbeat);
        Intent intent = new Intent(app, ArtistDetailActivity.class).putExtra("artist", artist);
        // The extra is added only when near is true, so the activity sees it as absent otherwise.
        if (near) intent.putExtra("filterNear", true);
        // setup moves the activity through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(ArtistDetailActivity.class, intent).setup().get();
    }

    /** The tour's events once its pages are in: the list holds header, then events, then no loading row. */
    private static List<String> tour(ArtistDetailActivity activity, int events) {
        ListView list = ((ArtistDetailTourFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ArtistDetailViewPagerAdapter.TOUR_FRAGMENT_TAG)).getListView();
        // The count is read two wrappers down, from the event adapter itself, so the header and
        // any endless loading row do not count toward the expected number.
        waitFor(() -> ((EndlessEventAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter())
                .getWrappedAdapter().getCount() == events);
        EndlessEventAdapter endless = (EndlessEventAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Rows come from the inner adapter, so index 0 is the first event, not the list header.
        return rows(endless.getWrappedAdapter(), list);
    }

    private static ArtistDetailInfoFragment info(ArtistDetailActivity activity) {
        return (ArtistDetailInfoFragment) activity.getSupportFragmentManager().findFragmentByTag(ArtistDetailViewPagerAdapter.INFO_FRAGMENT_TAG);
    }

    private static SeparatedListAdapter profile(ArtistDetailActivity activity) {
        ListView list = info(activity).getListView();
        waitFor(() -> list.getAdapter() != null);
        // Only the HeaderViewListAdapter is removed; the SeparatedListAdapter underneath still
        // includes its section headers as rows.
        return (SeparatedListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    private static Cursor stored(String songkickId) {
        return RuntimeEnvironment.getApplication().getContentResolver().query(GigbeatContract.Artists.CONTENT_URI,
                new String[] { "name", "is_recommendation" }, "songkick_id=?", new String[] { songkickId }, null);
    }

    @Test
    public void aGigbeatArtistShowsItsTourAndProfileAndTheStarFollowsIt() {
        ArtistDetailActivity activity = launch("1006", "Beach House", true, false);

        List<String> tour = tour(activity, 3);
        assertTrue(tour.get(0), tour.get(0).contains("Terminal 5 | The National, Beach House | New York, NY, US"));
        ListView tourList = ((ArtistDetailTourFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(ArtistDetailViewPagerAdapter.TOUR_FRAGMENT_TAG)).getListView();
        // A gig without performers, bound into a recycled row, lists none.
        EventAdapter dates = (EventAdapter) ((EndlessEventAdapter) ((HeaderViewListAdapter) tourList.getAdapter()).getWrappedAdapter()).getWrappedAdapter();
        // The bare event copies the first gig's venue and date, so the only difference from that
        // gig is its empty performer array.
        Event bare = new Event();
        bare.setVenue(dates.getItem(0).getVenue());
        bare.setDate(dates.getItem(0).getDate());
        bare.setPerformers(new Artist[0]);
        dates.addEvent(bare);
        // The bare event is at position 3, after the three loaded gigs; the row built for position
        // 0, which has performers, is passed in as convertView, and its second line must come back
        // empty.
        assertEquals("", ((TextView) dates.getView(3, dates.getView(0, null, tourList), tourList).findViewById(R.id.line_two_view)).getText().toString());
        // List position 1 is adapter row 0 because the header takes list position 0; that gig is
        // 7016.
        tourList.performItemClick(null, 1, 0);
        Intent event = shadowOf(activity).getNextStartedActivity();
        assertEquals(BeamableEventDetailActivity.class.getName(), event.getComponent().getClassName());
        assertEquals("7016", ((Event) event.getParcelableExtra("event")).getId());

        SeparatedListAdapter profile = profile(activity);
        ListView infoList = info(activity).getListView();
        assertEquals(Arrays.asList("BIO", "Beach House make slow, hazy dream pop out of organ, slide guitar and Victoria Legrand's voice.",
                "VIDEO", "Myth (live)", "AUDIO", "Myth", "Space Song", "FURTHER LINKS", "Home page", "Last.fm"), rows(profile, infoList));

        // A video opens in the phone's player, a track plays in place.
        infoList.performItemClick(null, 1 + 3, 0);
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("http://www.youtube.com/watch?v=bh0000000001", video.getDataString());
        // Row 5 is the first AUDIO track, Myth.
        ArtistAudioAdapter.ArtistAudio track = (ArtistAudioAdapter.ArtistAudio) profile.getItem(5);
        // The shadow player only knows media registered for the exact data source, here the track
        // url plus a client_id taken from the gigbeat.key.soundcloud system property; 30000 is the
        // duration in milliseconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.url + "?client_id=" + System.getProperty("gigbeat.key.soundcloud")),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        infoList.performItemClick(null, 1 + 5, 0);
        // Idling the main looper delivers the prepare callback, which starts playback.
        shadowOf(Looper.getMainLooper()).idle();
        // The player is read from the fragment's private mMediaPlayer field because nothing public
        // exposes it.
        MediaPlayer player = ReflectionHelpers.getField(info(activity), "mMediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // A freshly bound row for the playing track shows its play button selected.
        assertTrue(profile.getView(5, null, infoList).findViewById(R.id.profile_play_button).isSelected());

        // Paused, its player is let go when the other track is tapped; that one, tapped again while
        // it prepares, does not start.
        ArtistAudioAdapter.ArtistAudio other = (ArtistAudioAdapter.ArtistAudio) profile.getItem(6);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(other.url + "?client_id=" + System.getProperty("gigbeat.key.soundcloud")),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        // Tapping the playing row again pauses it; tapping row 6 next must release that paused
        // player, which puts it in END.
        infoList.performItemClick(null, 1 + 5, 0);
        infoList.performItemClick(null, 1 + 6, 0);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // The field now holds the new player that is preparing row 6's track.
        MediaPlayer preparing = ReflectionHelpers.getField(info(activity), "mMediaPlayer");
        // The second tap on row 6 arrives before idle lets the prepare finish, so the player is
        // released in END and never reaches STARTED.
        infoList.performItemClick(null, 1 + 6, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(preparing).getState());

        // clickMenuItem returns true only if the menu item was handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_artist_starred));
        shadowOf(Looper.getMainLooper()).idle();
        Cursor c = stored("1006");
        assertEquals(1, c.getCount());
        c.close();
        // Starring also starts ArtistTourService with the artist's Songkick id as its "id" extra.
        Intent follow = shadowOf(app).getNextStartedService();
        assertEquals(ArtistTourService.class.getName(), follow.getComponent().getClassName());
        assertEquals("1006", follow.getStringExtra("id"));
    }

    @Test
    public void otherArtistsGetTheLastfmBioAndAnUnknownOneNoInfo() {
        // A non-gigbeat artist's profile holds only the BIO section; passing a null parent is
        // enough for rows here.
        SeparatedListAdapter profile = profile(launch("1001", "Radiohead", false, false));
        assertEquals(Arrays.asList("BIO", "Radiohead are an English rock band formed in Abingdon, Oxfordshire, in 1985."),
                rows(profile, null));

        // A bio's own links keep their targets beside those found in its text.
        ArtistInfoAdapter bio = new ArtistInfoAdapter(app);
        // The adapter is used on its own, with no activity, to show how bio text is linked.
        bio.setBio("Radiohead. <a href=\"https://www.last.fm/music/Radiohead\">Read more</a> or see www.radiohead.com");
        Spanned text = (Spanned) ((TextView) bio.getView(0, null, null).findViewById(R.id.bio_text_view)).getText();
        Set<String> links = new HashSet<>();
        for (URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) links.add(link.getURL());
        assertEquals(new HashSet<>(Arrays.asList("https://www.last.fm/music/Radiohead", "http://www.radiohead.com")), links);

        ArtistDetailActivity unknown = launch("9999", "Nobody Known", false, false);
        // profile waits until the adapter is set, even though it will be empty, before the empty
        // view is read.
        profile(unknown);
        TextView empty = (TextView) info(unknown).getView().findViewById(R.id.empty_text_view);
        assertEquals("No profile information for this artist.", empty.getText().toString());
    }

    @Test
    public void aProfileThatComesAfterItsViewIsGoneIsDropped() {
        // Tasks are collected instead of run, so they can be started after the info fragment is
        // detached.
        List<Runnable> downloads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        ArtistDetailActivity activity = launch("1006", "Beach House", true, false);
        activity.getSupportFragmentManager().beginTransaction().detach(info(activity)).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        // An index loop is used because running a task can queue another, which grows the list
        // while it is being walked; an iterator would throw.
        for (int i = 0; i < downloads.size(); i++) downloads.get(i).run();
        shadowOf(Looper.getMainLooper()).idle();
        // The late results must not bring back a view for the detached fragment.
        assertNull(info(activity).getView());
    }

    @Test
    public void offlineBothTabsSayThereIsNoNetwork() {
        // With no active network, each tab shows the no-network text and illustration.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ArtistDetailActivity activity = launch("1001", "Radiohead", false, false);
        // Pass 0 checks the tour tab and pass 1 checks the info tab.
        for (int tag = 0; tag < 2; tag++) {
            android.view.View page = activity.getSupportFragmentManager().findFragmentByTag(tag == 0
                    ? ArtistDetailViewPagerAdapter.TOUR_FRAGMENT_TAG : ArtistDetailViewPagerAdapter.INFO_FRAGMENT_TAG).getView();
            assertEquals("No network connection.", ((TextView) page.findViewById(R.id.empty_text_view)).getText().toString());
            assertEquals(android.view.View.VISIBLE, page.findViewById(R.id.empty_no_network_ill).getVisibility());
        }
    }

    @Test
    public void starringARecommendedArtistKeepsItsRowAndUnstarringDeletesIt() {
        // Caribou is stored as a recommendation with sync_account 2, no tour date and not near.
        artist("Caribou", 1009, null, 2, false, true);
        ArtistDetailActivity activity = launch("1009", "Caribou", false, false);

        shadowOf(activity).clickMenuItem(R.id.menu_artist_starred);
        shadowOf(Looper.getMainLooper()).idle();
        Cursor c = stored("1009");
        // Starring keeps the single row and clears is_recommendation to 0; -1 would signal that
        // the cursor was empty.
        assertEquals(Arrays.asList(1, 0), Arrays.asList(c.getCount(), c.moveToFirst() ? c.getInt(1) : -1));
        c.close();
        assertEquals("1009", shadowOf(app).getNextStartedService().getStringExtra("id"));

        // The second click unstars: the row is deleted and no service is started.
        shadowOf(activity).clickMenuItem(R.id.menu_artist_starred);
        shadowOf(Looper.getMainLooper()).idle();
        c = stored("1009");
        assertEquals(0, c.getCount());
        c.close();
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(cursorLeftOpenIn("ArtistDetailActivity"));
    }

    @Test
    public void fromTheNearPageTheTourKeepsToTheStarredCities() {
        // London, metro 501, is stored as a favourite city, so the filterNear tour keeps to it.
        ContentValues london = new ContentValues();
        london.put("display_name", "London");
        london.put("metro_id", "501");
        app.getContentResolver().insert(GigbeatContract.FavoriteCities.CONTENT_URI, london);

        // Only two of the tour's gigs, Brixton and Roundhouse, are expected under that filter.
        List<String> tour = tour(launch("1001", "Radiohead", false, true), 2);
        assertTrue(tour.get(0).contains("O2 Academy Brixton"));
        assertTrue(tour.get(1).contains("Roundhouse"));
    }

    @Test
    public void artistEventsScreenFetchesTheCalendarAndUntrackCloses() {
        // Radiohead is stored as tracked (sync_account 1), touring until 90 days from now.
        artist("Radiohead", 1001, System.currentTimeMillis() + 90 * DAY, 1, false, false);
        ArtistEventsActivity activity = Robolectric.buildActivity(ArtistEventsActivity.class,
                new Intent(app, ArtistEventsActivity.class).putExtra("id", "1001").putExtra("artist_name", "Radiohead")).setup().get();
        assertEquals("Radiohead", ((TextView) activity.findViewById(R.id.artist_name_view)).getText().toString());
        ArtistEventsFragment fragment = (ArtistEventsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.events_fragment);

        // Nothing is stored: the screen asks the service, which the phone runs.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent fetch = shadowOf(app).getNextStartedService();
        assertEquals("1001", fetch.getStringExtra(ArtistEventService.EXTRA_ARTIST_ID));
        // The service runs here, on the test thread; get() keeps this instance so it can be reused
        // below.
        ArtistEventService service = Robolectric.buildIntentService(ArtistEventService.class, fetch).create().handleIntent().get();
        // The list should fill with 5 gigs once the service has stored them.
        waitFor(() -> fragment.getListAdapter() != null && fragment.getListAdapter().getCount() == 5);
        assertTrue(rows(fragment.getListAdapter(), fragment.getListView()).get(0).endsWith("O2 Academy Brixton | Radiohead, Caribou | London, UK"));

        // The track button untracks the artist; the activity finishes, and both its events and its
        // artist row are removed.
        activity.findViewById(R.id.artist_track_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        Cursor c = app.getContentResolver().query(GigbeatContract.Events.CONTENT_URI, null, "artist_id=1001", null, null);
        // Summing the two counts checks both tables at once: any leftover row in either makes the
        // sum nonzero.
        assertEquals(0, c.getCount() + stored("1001").getCount());
        c.close();

        // The same service then fetches another artist's calendar, and only that one is stored.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class,
                new Intent(app, ArtistEventService.class).putExtra(ArtistEventService.EXTRA_ARTIST_ID, "1009")));
        c = app.getContentResolver().query(GigbeatContract.Events.CONTENT_URI, new String[] { "artist_id" }, null, null, null);
        assertTrue(c.getCount() > 0);
        while (c.moveToNext()) {
            // Every stored event must belong to 1009; the earlier 1001 rows must not come back.
            assertEquals("1009", c.getString(0));
        }
        c.close();
    }

    @Test
    public void artistEventServiceReportsFinishedWithoutGigsAndErrorOffline() {
        // Artist 1010 has no gigs, so the service finishes with nothing to store.
        ArtistEventsActivity activity = Robolectric.buildActivity(ArtistEventsActivity.class,
                new Intent(app, ArtistEventsActivity.class).putExtra("id", "1010").putExtra("artist_name", "The House of Love")).setup().get();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Robolectric.buildIntentService(ArtistEventService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        TextView empty = (TextView) activity.findViewById(android.R.id.empty);
        // The empty view must switch to the "No upcoming events" text.
        waitFor(() -> "No upcoming events".equals(empty.getText().toString()));

        final List<Integer> statuses = new ArrayList<>();
        // With a null Handler, ResultReceiver calls onReceiveResult directly on the sending
        // thread, so statuses is complete when handleIntent returns.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                statuses.add(resultCode);
            }
        };
        // Offline, the service must report and store nothing else.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildIntentService(ArtistEventService.class, new Intent(app, ArtistEventService.class)
                .putExtra(ArtistEventService.EXTRA_ARTIST_ID, "1001").putExtra(ArtistEventService.EXTRA_STATUS_RECEIVER, receiver))
                .create().handleIntent();
        // Exactly two statuses are expected, RUNNING and then ERROR, in that order.
        assertEquals(Arrays.asList(ArtistEventService.STATUS_RUNNING, ArtistEventService.STATUS_ERROR), statuses);
        Cursor c = app.getContentResolver().query(GigbeatContract.Events.CONTENT_URI, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }
}
