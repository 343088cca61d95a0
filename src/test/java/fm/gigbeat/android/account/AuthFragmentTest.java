package fm.gigbeat.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.webkit.WebView;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.R;
import fm.gigbeat.android.ui.ArtistSelectionActivity;
import fm.gigbeat.android.ui.DialogCompatActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.server.StandInServers;

/**
 * Linking Rdio, Twitter and Foursquare in DialogCompatActivity. Robolectric's WebView loads
 * nothing, so the test does the WebView's part: it asks the stand-in for the page the fragment
 * loads, whose answer is the redirect a sign-in gives, and hands that URL to the fragment's client.
 */
@RunWith(GigbeatTestRunner.class)
public class AuthFragmentTest {

    /**
     * Read after each flow, so the fragments must write their tokens to the application's default
     * preferences.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void startServers() {
        StandInServers.start();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times with 20 ms sleeps, about ten seconds, idling the main looper each
        // time so posted work and background results are delivered. It returns silently on
        // timeout, leaving the caller's asserts to report the failure.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static DialogCompatActivity open(int type) {
        // setup runs the full start-up, so the dialog fragment for the given type has been added
        // by the time it returns.
        DialogCompatActivity activity = Robolectric.buildActivity(DialogCompatActivity.class,
                new Intent().putExtra("type", type)).setup().get();
        // Flushes work the fragment posted while being shown.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The fragment's WebView, once it has been asked to load the sign-in page. */
    private static WebView signInPage(DialogCompatActivity activity, String tag, int webViewId)
            throws InterruptedException {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        WebView web = (WebView) fragment.getView().findViewById(webViewId);
        // Waits until the fragment has called loadUrl, since the later steps read that URL.
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        return web;
    }

    /** What a WebView does: loads the page and starts the next one it is sent to. */
    private static void follow(WebView web) throws IOException {
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Redirects must not be followed, or the callback URL would be fetched instead of being
        // handed to the client.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        // Only onPageStarted is called, so the fragment's client has to pick up the callback URL
        // there.
        shadowOf(web).getWebViewClient().onPageStarted(web, page.getHeaderField("Location"), null);
    }

    @Test
    public void rdioTokenIsStoredAndItsArtistsOpen() throws Exception {
        DialogCompatActivity activity = open(DialogCompatActivity.DIALOG_RDIO);
        follow(signInPage(activity, "RdioAuth", R.id.rdio_auth_webview));
        // The screen finishes only after the token exchange completes, so the preferences are read
        // after that.
        waitFor(activity::isFinishing);

        assertEquals("rdio-access-gigbeat-fan", prefs.getString("rdio.token", null));
        assertEquals("rdio-secret-gigbeat-fan", prefs.getString("rdio.secret", null));
        Intent selection = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArtistSelectionActivity.class.getName(), selection.getComponent().getClassName());
        // The Rdio flow must pass cloudService 3 to the artist selection.
        assertEquals(3, selection.getIntExtra("cloudService", 0));
    }

    @Test
    public void refusedVerifierStoresNothingAndCloses() throws Exception {
        DialogCompatActivity activity = open(DialogCompatActivity.DIALOG_RDIO);
        WebView web = signInPage(activity, "RdioAuth", R.id.rdio_auth_webview);
        shadowOf(web).getWebViewClient().onPageStarted(web,
                "http://gigbeat.example/callback?oauth_token=unknown&oauth_verifier=forged", null);
        waitFor(activity::isFinishing);

        assertTrue(activity.isFinishing());
        // contains rather than a null check, so even an empty stored value would fail the test.
        assertFalse(prefs.contains("rdio.token"));
        // No artist selection may open after a failed exchange.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void twitterTokenIsStored() throws Exception {
        DialogCompatActivity activity = open(DialogCompatActivity.DIALOG_TWITTER);
        follow(signInPage(activity, "TwitterAuth", R.id.twitter_auth_webview));
        waitFor(activity::isFinishing);

        assertEquals("20010-twitter-access-gigbeat-fan", prefs.getString("twitter.auth", null));
        assertEquals("twitter-secret-gigbeat-fan", prefs.getString("twitter.secret", null));
    }

    @Test
    public void resumedAndRecreatedScreenKeepsOneSignInWhoseDismissCloses() throws Exception {
        ActivityController<DialogCompatActivity> screen = Robolectric.buildActivity(DialogCompatActivity.class,
                new Intent().putExtra("type", DialogCompatActivity.DIALOG_FOURSQUARE)).setup();
        // Pause, resume and recreate could each show the sign-in again, and exactly one dialog
        // must still be showing afterwards.
        screen.pause().resume().recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // distinct drops the same Dialog recorded more than once, and the isShowing filter drops
        // dialogs that were dismissed.
        List<Dialog> showing = ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).distinct().collect(Collectors.toList());
        assertEquals(1, showing.size());
        // Dismissing the one remaining dialog must finish the recreated activity.
        showing.get(0).dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void foursquareTokenComesFromTheRedirectsFragment() throws Exception {
        DialogCompatActivity activity = open(DialogCompatActivity.DIALOG_FOURSQUARE);
        follow(signInPage(activity, "FoursquareAuth", R.id.fsq_auth_webview));
        // A single idle is enough here, because the token is read from the redirect's fragment and
        // no further exchange has to finish first.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("foursquare-access-gigbeat-fan", prefs.getString("foursquare.auth", null));
        assertTrue(activity.isFinishing());
    }

    /** Back or a touch outside closes the dialog, and its fragment goes with it. */
    @Test
    public void closedDialogsLeaveNoFragment() {
        // Indexed by type - 1, so types 1, 2 and 3 must be Foursquare, Rdio and Twitter in that
        // order.
        String[] tags = {"FoursquareAuth", "RdioAuth", "TwitterAuth"};
        // Each type gets a new activity, so one cancelled dialog cannot affect the next.
        for (int type = 1; type <= 3; type++) {
            FragmentManager fragments = open(type).getSupportFragmentManager();
            ((DialogFragment) fragments.findFragmentByTag(tags[type - 1])).getDialog().cancel();
            // Cancelling, as back or a touch outside does, must remove the fragment once the
            // looper runs the pending transaction.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(fragments.findFragmentByTag(tags[type - 1]));
        }
    }

    @Test
    public void rdioClosedWhileItsTokenIsFetchedKeepsTheToken() throws Exception {
        DialogCompatActivity activity = open(DialogCompatActivity.DIALOG_RDIO);
        WebView web = signInPage(activity, "RdioAuth", R.id.rdio_auth_webview);
        // The token is fetched once the dialog is closed.
        List<Runnable> fetches = new ArrayList<>();
        // AsyncTasks are queued instead of run, so the token fetch can be held until after the
        // dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        follow(web);
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("RdioAuth")).getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Runs the held fetches on this thread, after the cancel.
        fetches.forEach(Runnable::run);
        // Delivers the fetches' results on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("rdio-access-gigbeat-fan", prefs.getString("rdio.token", null));
        // The token is kept, yet no artist selection opens once the dialog has been closed.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
