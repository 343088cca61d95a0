package fm.gigbeat.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import fm.gigbeat.android.jni.NativeKeys;
import fm.gigbeat.android.net.HttpUtils;
import fm.gigbeat.android.parser.SongkickParser;
import fm.gigbeat.android.songkick.Event;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.device.Device;
import stubs.server.StandInServers;

/**
 * The start of the program: does the host's part. It starts the stand-ins, then the manifest's
 * launcher activity (or -Dactivity=class), lets the main looper run, prints the texts on screen
 * and writes target/screens/<Activity>.png. -Dqualifiers=xlarge-land gives a tablet;
 * -Dextras=type=2 gives the intent the extras a caller would (numbers as ints); a dialog the
 * screen shows is pictured too, in <Activity>-dialog.png. Robolectric's WebView loads nothing, so
 * for a web view on screen it does the WebView's part afterwards: it loads the page from the
 * stand-in, hands the redirect the page answers with to the view's client, and prints the screens
 * the app then starts. -Daction=... sets the intent's action, and a quoted extra stays a string
 * (-Dextras=id='1001'); -Dtap=N taps row N of the screen's first list and shows the screen that
 * opens; the IntentServices a screen starts run as on a phone.
 * Run it with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(GigbeatTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // The servers must run before eventExtras and the app fetch from them.
        StandInServers.start();
        Device.install();
        // The native graphics' JNI constants are set up on first use; from an image loader's
        // thread that fails (Robolectric aborts the JVM), so the main thread uses them first.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        String qualifiers = System.getProperty("qualifiers", "");
        if (!qualifiers.isEmpty()) {
            // The leading "+" adds these qualifiers to the current ones instead of replacing them
            // all.
            RuntimeEnvironment.setQualifiers("+" + qualifiers);
        }
        String name = System.getProperty("activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // -Devent and -Dartist are only applied when -Dactivity names the screen.
            name = intent.getComponent().getClassName();
        } else {
            // A leading dot is relative to the app package, as in the manifest: ".ui.X" becomes
            // "fm.gigbeat.android.ui.X".
            if (name.startsWith(".")) name = "fm.gigbeat.android" + name;
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name).putExtras(eventExtras());
        }
        // An earlier screen's stored preferences, e.g. -Dprefs=songkick.login=gigbeat-fan (a sign-in's).
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // An empty property splits into one empty string, which has no "=" and is skipped. The
        // limit of 2 keeps later "=" in the value: "a=b=c" stores "b=c" under "a".
        for (String pref : System.getProperty("prefs", "").split(",")) {
            String[] pair = pref.split("=", 2);
            // Only "true" and "false" become booleans. Every other value, digits included, is
            // stored as a string.
            if (pair.length == 2 && pair[1].matches("true|false")) prefs.putBoolean(pair[0], Boolean.parseBoolean(pair[1]));
            else if (pair.length == 2) prefs.putString(pair[0], pair[1]);
        }
        // commit writes before the activity is created, so its onCreate already sees these values.
        prefs.commit();
        // A comma before the next name= separates two extras; a JSON value keeps its own commas.
        for (String extra : System.getProperty("extras", "").split(",(?=[\\w.]+=)")) {
            String[] pair = extra.split("=", 2);
            if (pair.length < 2) continue;
            // A value that matches but exceeds the int range, e.g. 12345678901, throws
            // NumberFormatException.
            if (pair[1].matches("-?\\d+")) intent.putExtra(pair[0], Integer.parseInt(pair[1]));
            else if (pair[1].matches("'.*'")) intent.putExtra(pair[0], pair[1].substring(1, pair[1].length() - 1));
            else intent.putExtra(pair[0], pair[1]);
        }
        if (!System.getProperty("action", "").isEmpty()) intent.setAction(System.getProperty("action"));
        Activity activity = show(intent);
        // A screen that the start opens on top of itself (a new user's wizard) is the one on screen.
        Intent onTop = shadowOf(activity).getNextStartedActivity();
        if (onTop != null && onTop.getComponent() != null) activity = show(onTop);
        if (!System.getProperty("tap", "").isEmpty()) {
            // A person's tap on that row of the screen's first list, then the screen it opens.
            int row = Integer.parseInt(System.getProperty("tap"));
            AdapterView<?> list = firstList(activity.getWindow().getDecorView(), row);
            // Start-up intents are drained so the one read after the click is the tap's own.
            while (shadowOf(activity).getNextStartedActivity() != null) { }
            // getChildAt counts from the first visible row: row 5 with row 3 at the top is child
            // 2.
            list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
            Intent next = shadowOf(activity).getNextStartedActivity();
            // A tablet pane shows the row in the same screen.
            activity = next != null ? show(next) : settle(activity);
        }
        name = activity.getClass().getName();
        Class<?> type = activity.getClass();
        System.out.println("== " + name + (qualifiers.isEmpty() ? "" : " [" + qualifiers + "]"));
        if (activity.getActionBar() != null && activity.getActionBar().getTitle() != null) {
            System.out.println("[action bar] " + activity.getActionBar().getTitle());
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        picture(root, type.getSimpleName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            root = dialog.getWindow().getDecorView();
            System.out.println("[dialog]");
            printTexts(root);
            picture(root, type.getSimpleName() + "-dialog");
        }

        // When a dialog shows, root is the dialog's view, so only its web views are followed.
        if (followWebViews(root)) {
            // 30 rounds of 100 ms give the app about 3 s for the work the redirect starts.
            for (int i = 0; i < 30; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("started " + next.getComponent().getClassName() + " " + next.getExtras());
            }
            System.out.println(activity.isFinishing() ? "finished" : "still open");
        }
    }

    /** Draws the view into target/screens/<name>.png. */
    private static void picture(View root, String name) throws Exception {
        // The view is measured at its current size. A zero width or height makes createBitmap
        // throw.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    /** Starts the activity and lets it settle, running the IntentServices it starts as a phone would. */
    private static Activity show(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return settle(Robolectric.buildActivity(type, intent).setup().get());
    }

    /** Lets the main looper run, running the IntentServices the screen starts as a phone would. */
    private static Activity settle(Activity activity) throws Exception {
        // 50 rounds of 100 ms, about 5 s. A service started by another service in the same round
        // is picked up by the inner loop, which drains until none is left.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent service; (service = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
                Class<?> serviceType = Class.forName(service.getComponent().getClassName());
                // A service that is not an IntentService is taken off the queue and never run.
                if (!IntentService.class.isAssignableFrom(serviceType)) continue;
                System.out.println("[service] " + serviceType.getName());
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends IntentService> intentService = (Class<? extends IntentService>) serviceType;
                    Robolectric.buildIntentService(intentService, service).create().handleIntent().destroy();
                } catch (Throwable t) {
                    System.out.println("[service] " + serviceType.getName() + " failed: " + t);
                }
            }
            Thread.sleep(100);
        }
        return activity;
    }

    private static AdapterView<?> firstList(View view, int row) {
        // Hidden subtrees are skipped. The first list found depth-first that has more than row
        // items wins, so a shorter list earlier in the tree is passed over.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null
                && ((AdapterView<?>) view).getAdapter().getCount() > row) return (AdapterView<?>) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = firstList(((ViewGroup) view).getChildAt(i), row);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean followWebViews(View view) throws Exception {
        boolean followed = false;
        // Only http and https URLs are fetched; other loads are left alone.
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null
                && shadowOf((WebView) view).getLastLoadedUrl().startsWith("http")) {
            WebView web = (WebView) view;
            HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
            // Redirects are not followed, so Location is the first answer's target. A page that is
            // not a redirect gives null, and the client is not called.
            page.setInstanceFollowRedirects(false);
            String next = page.getHeaderField("Location");
            System.out.println("[web view] " + shadowOf(web).getLastLoadedUrl() + " -> " + page.getResponseCode() + " " + next);
            if (next != null) shadowOf(web).getWebViewClient().onPageStarted(web, next, null);
            followed = true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // "|=" rather than "||" so every web view in the tree is followed, not just the
                // first.
                followed |= followWebViews(((ViewGroup) view).getChildAt(i));
            }
        }
        return followed;
    }

    private static void printTexts(View view) {
        // Hidden subtrees and blank texts are not printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    /**
     * -Devent=<Songkick event id>: the event's screens get that event from the stand-in, with its
     * venue ("event", "venue"), as an event list hands them on; several ids (-Devent=7002,7003)
     * also give them all as "events", as the new tour dates notice does. -Dartist=<name> gives the
     * artist the Songkick search finds by that name ("artist"), as the featured sections do.
     */
    private static Bundle eventExtras() throws Exception {
        Bundle extras = new Bundle();
        if (!System.getProperty("event", "").isEmpty()) {
            String[] ids = System.getProperty("event").split(",");
            Event[] events = new Event[ids.length];
            for (int i = 0; i < ids.length; i++) events[i] = songkickEvent(ids[i]);
            // The first id fills "event" and "venue". "events" is only added for two or more ids.
            extras.putParcelable("event", events[0]);
            extras.putParcelable("venue", events[0].getVenue());
            if (ids.length > 1) extras.putParcelableArray("events", events);
        }
        if (!System.getProperty("artist", "").isEmpty()) {
            Bundle params = new Bundle();
            params.putString("apikey", NativeKeys.getSongkickKey());
            params.putString("query", System.getProperty("artist"));
            extras.putParcelable("artist", SongkickParser.parseArtists(songkick("search/artists", params).getJSONArray("artist"))[0]);
        }
        return extras;
    }

    /** A Songkick event from the stand-in, parsed as the app parses its event lists. */
    public static Event songkickEvent(String id) throws Exception {
        Bundle params = new Bundle();
        params.putString("apikey", NativeKeys.getSongkickKey());
        // The single event is wrapped in a one-element array because parseEvents takes a list.
        return SongkickParser.parseEvents(new JSONArray().put(songkick("events/" + id, params).getJSONObject("event")))[0];
    }

    private static JSONObject songkick(String path, Bundle params) throws Exception {
        // E.g. path "events/7002" requests ".../api/3.0/events/7002.json". The payload sits under
        // resultsPage.results.
        return new JSONObject(HttpUtils.openUrl("https://api.songkick.com/api/3.0/" + path + ".json", 1, params))
                .getJSONObject("resultsPage").getJSONObject("results");
    }
}
