/*
 * Checks the Google+ library's buttons and its sign-in connector when the Google+ app is not
 * installed. One test opens the event screen, which sets the library up, then adds a +1, a share
 * and a connect button to it. Each button must show its own prompt, and answering yes must start
 * the market page for the Google+ app for a result. Signing in through a connector gets the same
 * market intent through the callbacks instead.
 */
package fm.gigbeat.android.ui;

import static fm.gigbeat.android.ui.EventDetailActivityTest.open;
import static fm.gigbeat.android.ui.EventDetailActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.api.android.plus.ConnectButton;
import com.google.api.android.plus.ConnectorCallbacks;
import com.google.api.android.plus.GooglePlus;
import com.google.api.android.plus.PlusOneButton;
import com.google.api.android.plus.ShareButton;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.LaunchApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StandInServers;

/** The Google+ app is not on the phone: the library's buttons offer it from the market. */
@RunWith(GigbeatTestRunner.class)
public class GooglePlusTest {

    /**
     * Market URI for the Google+ app, expected as the data of every install request.
     */
    private static final String MARKET = "market://details?id=com.google.android.apps.plus";

    /** Clicks the view, checks the prompt the library shows, and says yes: the market opens. */
    private static void offersTheMarket(View button, ShadowActivity activity, String prompt) {
        // Click handling posts its work, so the main looper is idled before the dialog is read.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(prompt, shadowOf(dialog).getMessage().toString());
        // The positive button starts the market screen through posted work, so the looper is idled
        // again before the request is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult market = activity.getNextStartedActivityForResult();
        assertEquals(MARKET, market.intent.getDataString());
        // The request code is the package name's String hash masked to its low 16 bits, so it lies
        // between 0 and 65535 whatever the hash.
        assertEquals(("com.google.android.apps.plus".hashCode() & 0xFFFF), market.requestCode);
    }

    @Test
    public void buttonsPlacedOnTheEventScreenOfferTheGooglePlusApp() throws Exception {
        // The event screen for event 7002 loads from StandInServers, so they are started before
        // open().
        StandInServers.start();
        // The event screen initializes the library with the app's keys.
        EventDetailActivity activity = open(LaunchApp.songkickEvent("7002"));
        GooglePlus plus = GooglePlus.getInstance();
        // Both checks report no app, so the tests below exercise only the market offers.
        assertFalse(plus.isGooglePlusInstalled(activity));
        assertNull(plus.getShareIntentBuilder(activity));

        PlusOneButton plusOne = new PlusOneButton(activity);
        ShareButton share = new ShareButton(activity);
        ConnectButton connect = new ConnectButton(activity);
        LinearLayout bar = new LinearLayout(activity);
        bar.addView(plusOne);
        bar.addView(share);
        bar.addView(connect);
        activity.addContentView(bar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Giving the +1 button a URL starts its state lookup; the event's own URI is used.
        plusOne.setUrl(activity.getEvent().getUri());
        // Its state is looked up off the main thread: without the app it is unknown, and the spinner goes.
        View spinner = ((ViewGroup) plusOne.getChildAt(0)).getChildAt(0);
        waitFor(() -> spinner.getVisibility() == View.INVISIBLE);

        ShadowActivity shadow = shadowOf(activity);
        // The three buttons are checked in turn on one activity; each call takes the next started
        // activity, so the requests are read in click order.
        offersTheMarket(plusOne, shadow, "The +1 button needs the Google+ app. Get it now?");
        offersTheMarket(share, shadow, "Sharing on Google+ needs the Google+ app. Get it now?");
        offersTheMarket(connect, shadow, "Connecting with Google+ needs the Google+ app. Get it now?");

        // Signing in goes to the market too, and nobody is signed in.
        List<Intent> requested = new ArrayList<>();
        // Only the start request is recorded; the signed-in and signed-out callbacks must not be
        // reached in this case and are left empty.
        plus.getConnector(activity, new ConnectorCallbacks() {
            @Override
            public boolean requestStartActivityForResult(Intent intent, int requestCode) {
                // Returns true, since ArrayList.add always does, telling the connector the request
                // was taken.
                return requested.add(intent);
            }

            @Override
            public void onSignedIn(String token) {
            }

            @Override
            public void onSignedOut() {
            }
        }, GooglePlus.OAUTH2_SCOPE_PLUS_ME).signIn();
        // The first recorded request must be the market intent.
        assertEquals(MARKET, requested.get(0).getDataString());
    }
}
