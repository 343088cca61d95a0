/*
 * Drives the two sign-in screens through Robolectric. Each test builds a screen, types into its
 * fields and clicks its button, then pumps the main looper until an error dialog or a started
 * activity shows how the sign-in ended. Success is judged by what the screen leaves behind: the
 * login and session keys in the default shared preferences, the next started activity and its
 * cloudService extra, and for Last.fm the started service. Tests that sign in more than once reset
 * the dialog shadow in between, so an earlier dialog cannot end the next wait.
 */
package fm.gigbeat.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.R;
import fm.gigbeat.android.service.LastFmService;
import fm.gigbeat.android.ui.ArtistSelectionActivity;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.StandInServers;

/** The Songkick and Last.fm sign-ins, against the stand-in servers. */
@RunWith(GigbeatTestRunner.class)
public class LoginActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default preferences, where the tests expect the screens to store the account keys they
     * check.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void startServers() {
        // Runs before every test, because each sign-in sends its request to the servers started
        // here.
        StandInServers.start();
    }

    /**
     * Tries the condition up to 500 times, idling the main looper and sleeping 20 ms each round,
     * so it gives up after about 10 seconds of sleep. It never fails on its own; the caller's
     * assertions then show what is missing.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            // Runs the queued main-thread work, such as a background request posting its result
            // back to the screen.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Fills in the fields (null leaves one out), taps sign in and waits for the outcome. */
    private static void signIn(Activity activity, int button, String username, String password)
            throws InterruptedException {
        ((EditText) activity.findViewById(R.id.username_edit)).setText(username);
        // A null password leaves the password field untouched, which is how the Songkick sign-in
        // is driven.
        if (password != null) {
            ((EditText) activity.findViewById(R.id.password_edit)).setText(password);
        }
        activity.findViewById(button).performClick();
        // ProgressDialog extends AlertDialog, so the progress shown while the request runs is
        // excluded and only a real result dialog counts. peekNextStartedActivity does not consume
        // the intent, so the test can still fetch it afterwards.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                || shadowOf(activity).peekNextStartedActivity() != null);
    }

    /**
     * Checks that the latest alert carries the error title, then returns its message for the
     * caller to compare.
     */
    private String errorShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.error_title), shadowOf(dialog).getTitle().toString());
        return shadowOf(dialog).getMessage().toString();
    }

    private static Activity songkick() {
        // setup() creates, starts and resumes the activity, so its views exist and clicks reach
        // their listeners.
        return Robolectric.buildActivity(SongkickLoginActivity.class).setup().get();
    }

    private static Activity lastfm() {
        return Robolectric.buildActivity(LastfmLoginActivity.class).setup().get();
    }

    @Test
    public void songkickUserIsStoredAndTheirArtistsOpen() throws InterruptedException {
        Activity activity = songkick();
        signIn(activity, R.id.songkick_login_button, "gigbeat-fan", null);

        assertEquals("gigbeat-fan", prefs.getString("songkick.login", null));
        Intent selection = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArtistSelectionActivity.class.getName(), selection.getComponent().getClassName());
        // Songkick is expected to pass cloudService 1; the Last.fm test expects 2.
        assertEquals(1, selection.getIntExtra("cloudService", 0));
    }

    @Test
    public void songkickEmptyOrUnknownUserIsRefused() throws InterruptedException {
        Activity activity = songkick();
        signIn(activity, R.id.songkick_login_button, "", null);
        assertEquals(app.getString(R.string.login_error_username), errorShown());

        activity = songkick();
        // Without this reset, the first error dialog would still be the latest one and would end
        // the next wait at once.
        ShadowDialog.reset();
        signIn(activity, R.id.songkick_login_button, "nobody-at-all", null);
        assertEquals(app.getString(R.string.login_failed_message), errorShown());
        // A refused user leaves no login stored and opens no other screen.
        assertNull(prefs.getString("songkick.login", null));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void lastfmSessionIsStoredAndStartsTheServiceAndTheSelection() throws InterruptedException {
        Activity activity = lastfm();
        signIn(activity, R.id.lastfm_login_button, "gigbeat-fan", "brixton-nights");

        assertEquals("gigbeat-fan", prefs.getString("lastfm.login", null));
        assertEquals("lastfm-session-gigbeat-fan", prefs.getString("lastfm.sk", null));
        assertEquals(LastFmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent selection = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArtistSelectionActivity.class.getName(), selection.getComponent().getClassName());
        // Last.fm is the second service, so it passes 2 where Songkick passes 1.
        assertEquals(2, selection.getIntExtra("cloudService", 0));

        // Back on the sign-in screen with an account stored, it closes.
        assertTrue(lastfm().isFinishing());
    }

    @Test
    public void lastfmEmptyFieldsAndWrongPasswordAreRefused() throws InterruptedException {
        // Each case uses a fresh screen. An empty username is reported even though a valid
        // password is filled in.
        signIn(lastfm(), R.id.lastfm_login_button, "", "brixton-nights");
        assertEquals(app.getString(R.string.login_error_username), errorShown());

        ShadowDialog.reset();
        signIn(lastfm(), R.id.lastfm_login_button, "gigbeat-fan", "");
        assertEquals(app.getString(R.string.login_error_password), errorShown());

        ShadowDialog.reset();
        Activity activity = lastfm();
        signIn(activity, R.id.lastfm_login_button, "gigbeat-fan", "wrong-password");
        assertEquals(app.getString(R.string.login_failed_message), errorShown());
        // contains() is used so that a key stored with any value, even an empty one, fails the
        // check.
        assertFalse(prefs.contains("lastfm.sk"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** The sign-ins run at the tap, and the screens close before their success comes in. */
    @Test
    public void successAfterTheScreenClosedDoesNothing() {
        // Background work now runs synchronously inside the click, so each request has finished
        // before its screen is destroyed. Only the result delivery to the main thread stays
        // queued.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<SongkickLoginActivity> songkick = Robolectric.buildActivity(SongkickLoginActivity.class).setup();
        ((EditText) songkick.get().findViewById(R.id.username_edit)).setText("gigbeat-fan");
        songkick.get().findViewById(R.id.songkick_login_button).performClick();
        // The screen is torn down while its result is still waiting on the main looper.
        songkick.pause().stop().destroy();
        ActivityController<LastfmLoginActivity> lastfm = Robolectric.buildActivity(LastfmLoginActivity.class).setup();
        ((EditText) lastfm.get().findViewById(R.id.username_edit)).setText("gigbeat-fan");
        ((EditText) lastfm.get().findViewById(R.id.password_edit)).setText("brixton-nights");
        lastfm.get().findViewById(R.id.lastfm_login_button).performClick();
        lastfm.pause().stop().destroy();
        // Delivers both queued results only after both screens have been destroyed.
        shadowOf(Looper.getMainLooper()).idle();

        // Neither late success may store an account.
        assertFalse(prefs.contains("songkick.login"));
        assertFalse(prefs.contains("lastfm.sk"));
    }
}
