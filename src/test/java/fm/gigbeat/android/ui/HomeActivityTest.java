/*
 * Launches the home screen as the launcher does and follows what it starts on the first and on
 * later runs. The first run sends the user to the welcome wizard and closes home if the wizard is
 * cancelled. Later runs show the dashboard, start four services in a set order, schedule two
 * alarms, and post the what's-new notice (id 4) only once. A tablet configuration gets a different
 * artists screen and galleries that fill from StandInServers. EulaHelper flags written before
 * launch() choose which of these paths is taken.
 */
package fm.gigbeat.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.R;
import fm.gigbeat.android.service.ArtistDataService;
import fm.gigbeat.android.service.DataService;
import fm.gigbeat.android.service.LastFmService;
import fm.gigbeat.android.service.NotificationService;
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.ui.tablet.ArtistGridActivity;
import fm.gigbeat.android.ui.tablet.ArtistPaneActivity;
import fm.gigbeat.android.ui.widget.HorizontalListView;
import fm.gigbeat.android.util.EulaHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import stubs.server.StandInServers;

@RunWith(GigbeatTestRunner.class)
public class HomeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Starts HomeActivity with the package's launcher intent, then idles the main looper so work
     * it posts during setup has run before any check.
     */
    private HomeActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /**
     * Notifications are read from the shadow of this manager by id.
     */
    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void firstRunOpensTheWizardAndClosesUnlessItFinished() {
        HomeActivity home = launch();

        // Nothing has marked the first run complete, so home starts the wizard for a result.
        ShadowActivity.IntentForResult wizard = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(WelcomeActivity.class.getName(), wizard.intent.getComponent().getClassName());
        // No what's-new notice is posted while the wizard is pending.
        assertNull(shadowOf(notifications()).getNotification(4));

        // Feeding back RESULT_CANCELED stands for the wizard closing unfinished; home must then
        // finish too.
        shadowOf(home).receiveResult(wizard.intent, Activity.RESULT_CANCELED, null);
        assertTrue(home.isFinishing());
    }

    @Test
    public void laterRunShowsTilesStartsServicesAndSchedulesAlarmsOnce() {
        // Marking the first run complete skips the wizard.
        EulaHelper.setFirstRunComplete(app);
        HomeActivity home = launch();

        assertEquals("Artists", ((TextView) home.findViewById(R.id.home_btn_artists)).getText().toString());
        assertEquals("My gigs", ((TextView) home.findViewById(R.id.home_btn_mygigs)).getText().toString());
        // getNextStartedService returns the services in the order they were started, so these four
        // lines also fix that order.
        assertEquals(DataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(ArtistDataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(LastFmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm count is kept so the second launch below can be compared with it.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

        // The version code is newer than the one seen (none): what's new is posted, once.
        Notification whatsNew = shadowOf(notifications()).getNotification(4);
        assertEquals(WhatsNewActivity.class.getName(),
                shadowOf(whatsNew.contentIntent).getSavedIntent().getComponent().getClassName());

        // The notice opens what's new, whose button goes back home.
        WhatsNewActivity page = Robolectric.buildActivity(WhatsNewActivity.class,
                shadowOf(whatsNew.contentIntent).getSavedIntent()).setup().get();
        // Opening the page cancels the notice.
        assertNull(shadowOf(notifications()).getNotification(4));
        page.findViewById(R.id.welcome_button).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());

        // On a phone the top-left tile opens ArtistsActivity.
        home.findViewById(R.id.dashboard_top_left).performClick();
        assertEquals(ArtistsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // A second launch must leave the alarm count at 2 and must not post the notice again.
        launch();
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        assertNull(shadowOf(notifications()).getNotification(4));

        // A tap on the gig card before its query has answered opens nothing.
        HomeActivity early = Robolectric.buildActivity(HomeActivity.class).create().get();
        ((View) early.findViewById(R.id.upcoming_empty_container).getParent()).performClick();
        assertNull(shadowOf(early).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletDashboardFillsItsGalleriesAndOpensTheArtistPane() throws InterruptedException {
        StandInServers.start();
        EulaHelper.setFirstRunComplete(app);
        // Storing 1 as the last version notified is set before launch, along with the first-run
        // flag.
        EulaHelper.setLastVersionNotification(app, 1);
        HomeActivity home = launch();

        home.findViewById(R.id.dashboard_top_left).performClick();
        // On a tablet the same tile opens ArtistGridActivity instead of ArtistsActivity.
        assertEquals(ArtistGridActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        HorizontalListView featured = (HorizontalListView) home.findViewById(R.id.gallery_featured);
        // The same polling as waitFor (up to 500 rounds of idle plus 20 ms sleep), but with no
        // assertion; a null adapter after the loop fails at the next line.
        for (int i = 0; i < 500 && featured.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(featured.getAdapter().getCount() > 0);
        // The recent gallery is read without waiting, so it is expected to be filled by the time
        // the featured one is.
        assertFalse(((HorizontalListView) home.findViewById(R.id.gallery_recent)).getAdapter().isEmpty());
        Artist first = (Artist) featured.getAdapter().getItem(0);

        // A gallery item opens ArtistPaneActivity with the artist at that position, compared by
        // id.
        featured.performItemClick(null, 0, 0);
        Intent pane = shadowOf(home).getNextStartedActivity();
        assertEquals(ArtistPaneActivity.class.getName(), pane.getComponent().getClassName());
        assertEquals(first.getId(), ((Artist) pane.getParcelableExtra("artist")).getId());
    }
}
