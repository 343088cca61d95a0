/*
 * Walks the welcome wizard page by page with its bottom button. On the social and import pages it
 * taps rows and checks which screen each one starts, before and after the matching sign-in key is
 * written to the default preferences. Finishing is checked through the first-run flag, the result
 * code and the finishing state, and back presses are checked to step to the previous page before
 * closing. The first-run screen is checked for its ticks, for its skip label changing once a
 * source is linked, and for its skip ending the first run.
 */
package fm.gigbeat.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.R;
import fm.gigbeat.android.account.FoursquareSettings;
import fm.gigbeat.android.account.LastfmLoginActivity;
import fm.gigbeat.android.account.SongkickLoginActivity;
import fm.gigbeat.android.util.EulaHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(GigbeatTestRunner.class)
public class WelcomeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private static ListFragment page(WelcomeActivity activity, int position) {
        // A fragment added to a ViewPager by FragmentPagerAdapter is tagged
        // android:switcher:<pager id>:<position>, so this finds a page without the adapter. It
        // gives null for a page not yet created.
        return (ListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.welcome_pager + ":" + position);
    }

    /** Taps the page's row whose title is given (the list's first row is the page header). */
    private static Intent tap(Activity activity, ListFragment page, String title) {
        ListView list = page.getListView();
        // Starting at getHeaderViewsCount skips the header rows. The adapter of a ListView with
        // headers counts them in its positions, so i is also the right click position.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with a null convertView only to read its title from
            // wizard_header_view.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.wizard_header_view)).getText().toString().equals(title)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void wizardStepsThroughItsPagesAndReturnsFinished() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.welcome_pager);
        Button button = (Button) activity.findViewById(R.id.welcome_button);

        WebView welcome = (WebView) activity.findViewById(R.id.welcome_webview);
        assertEquals("file:///android_asset/web/index.html", shadowOf(welcome).getLastLoadedUrl());
        assertEquals("Continue", button.getText().toString());

        // The social page: Foursquare signs in first, and once linked opens its settings.
        button.performClick();
        // One click moves the pager from page 0 to page 1.
        assertEquals(1, pager.getCurrentItem());
        ListFragment social = page(activity, 1);
        // The count includes the header at position 0, which is not enabled, so Foursquare is the
        // only row that can be tapped.
        assertEquals(2, social.getListView().getAdapter().getCount());
        assertFalse(social.getListView().getAdapter().isEnabled(0));
        Intent signIn = tap(activity, social, "Foursquare");
        assertOpens(DialogCompatActivity.class, signIn);
        assertEquals(DialogCompatActivity.DIALOG_FOURSQUARE, signIn.getIntExtra("type", 0));
        // Nothing pauses or resumes the activity in between, so the row must check the key at tap
        // time to open the settings instead.
        prefs.edit().putString("foursquare.auth", "token").commit();
        assertOpens(FoursquareSettings.class, tap(activity, social, "Foursquare"));

        // The import page: each source signs in, or opens the selection of its artists once linked.
        button.performClick();
        // On the last page the button shows its finishing label.
        assertEquals("Start using Gigbeat", button.getText().toString());
        ListFragment imports = page(activity, 2);
        // Five rows: the header plus the four sources tapped below.
        assertEquals(5, imports.getListView().getAdapter().getCount());
        imports.getListView().performItemClick(null, 0, 0);
        assertNull("the header opens nothing", shadowOf(activity).getNextStartedActivity());
        assertOpens(WizardActivity.class, tap(activity, imports, "Music on this phone"));
        assertOpens(SongkickLoginActivity.class, tap(activity, imports, "Songkick"));
        assertOpens(LastfmLoginActivity.class, tap(activity, imports, "Last.fm"));
        assertEquals(DialogCompatActivity.DIALOG_RDIO, tap(activity, imports, "Rdio").getIntExtra("type", 0));
        prefs.edit().putString("songkick.login", "gigbeat-fan").commit();
        // With the Songkick login stored, the same row opens the artist selection for Songkick
        // instead of the sign-in.
        Intent selection = tap(activity, imports, "Songkick");
        assertOpens(ArtistSelectionActivity.class, selection);
        assertEquals(ArtistSelectionFragment.SERVICE_SONGKICK, selection.getIntExtra("cloudService", 0));

        // A click on the last page ends the wizard.
        button.performClick();
        assertFalse(EulaHelper.isFirstRun(app));
        assertEquals(2, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backStepsBackAPageBeforeClosing() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.welcome_pager);
        activity.findViewById(R.id.welcome_button).performClick();

        // The first back press only returns from page 1 to page 0; the second, on page 0,
        // finishes. The first-run flag stays set because the wizard was never completed.
        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(EulaHelper.isFirstRun(app));
    }

    @Test
    public void firstRunTicksTheLinkedSourcesAndItsSkipMarksTheRunComplete() {
        // The controller is kept so that the screen can be paused and resumed after the sign-in
        // key is written.
        ActivityController<FirstRunActivity> controller = Robolectric.buildActivity(FirstRunActivity.class).setup();
        FirstRunActivity activity = controller.get();
        TextView skip = (TextView) activity.findViewById(R.id.firstrun_skip);
        assertEquals(View.GONE, activity.findViewById(R.id.songkick_tick).getVisibility());
        assertEquals("Skip for now", skip.getText().toString());

        activity.findViewById(R.id.login_lastfm).performClick();
        assertOpens(LastfmLoginActivity.class, shadowOf(activity).getNextStartedActivity());

        // Back from a sign-in: the source is ticked and the skip button reads as done.
        prefs.edit().putString("lastfm.login", "gigbeat-fan").commit();
        // Pause and resume stand in for returning from the sign-in screen; the idle runs any work
        // posted to the main looper before the ticks and label are read.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lastfm_tick).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rdio_tick).getVisibility());
        assertEquals("Done", skip.getText().toString());
        // Once linked, the same Last.fm button opens the Last.fm artist selection rather than the
        // sign-in.
        activity.findViewById(R.id.login_lastfm).performClick();
        assertEquals(ArtistSelectionFragment.SERVICE_LASTFM, shadowOf(activity).getNextStartedActivity().getIntExtra("cloudService", 0));

        // Skip, now labelled Done, clears the first-run flag and finishes the screen.
        skip.performClick();
        assertFalse(EulaHelper.isFirstRun(app));
        assertTrue(activity.isFinishing());
    }
}
