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
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
 * screen shows is pictured instead of the screen under it. Robolectric's WebView loads nothing, so
 * for a web view on screen it does the WebView's part afterwards: it loads the page from the
 * stand-in, hands the redirect the page answers with to the view's client, and prints the screens
 * the app then starts.
 * Run it with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(GigbeatTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        StandInServers.start();
        Device.install();
        // The native graphics set themselves up on the first decode of a file, which must be on
        // this thread: a first decode on the image loaders' threads hangs or aborts the JVM.
        File first = File.createTempFile("first", ".png");
        try (FileOutputStream out = new FileOutputStream(first)) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BitmapFactory.decodeFile(first.getPath());
        String qualifiers = System.getProperty("qualifiers", "");
        if (!qualifiers.isEmpty()) {
            RuntimeEnvironment.setQualifiers("+" + qualifiers);
        }
        String name = System.getProperty("activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            name = intent.getComponent().getClassName();
        } else {
            if (name.startsWith(".")) name = "fm.gigbeat.android" + name;
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
        }
        // An earlier screen's stored preferences, e.g. -Dprefs=songkick.login=gigbeat-fan (a sign-in's).
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (String pref : System.getProperty("prefs", "").split(",")) {
            String[] pair = pref.split("=", 2);
            if (pair.length == 2) prefs.putString(pair[0], pair[1]);
        }
        prefs.commit();
        // A comma before the next name= separates two extras; a JSON value keeps its own commas.
        for (String extra : System.getProperty("extras", "").split(",(?=[\\w.]+=)")) {
            String[] pair = extra.split("=", 2);
            if (pair.length < 2) continue;
            if (pair[1].matches("-?\\d+")) intent.putExtra(pair[0], Integer.parseInt(pair[1]));
            else intent.putExtra(pair[0], pair[1]);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        for (int i = 0; i < 50; i++) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        System.out.println("== " + name + (qualifiers.isEmpty() ? "" : " [" + qualifiers + "]"));
        if (activity.getActionBar() != null && activity.getActionBar().getTitle() != null) {
            System.out.println("[action bar] " + activity.getActionBar().getTitle());
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            root = dialog.getWindow().getDecorView();
            System.out.println("[dialog]");
            printTexts(root);
        }

        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, type.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());

        if (followWebViews(root)) {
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

    /** The host runs the intent services the app started, one intent at a time. */
    @SuppressWarnings("unchecked")
    private static void runStartedServices() throws ClassNotFoundException {
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(service.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                System.out.println("[service] " + type.getName());
                Robolectric.buildIntentService((Class<? extends IntentService>) type, service).create().handleIntent().destroy();
            }
        }
    }

    private static boolean followWebViews(View view) throws Exception {
        boolean followed = false;
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null
                && shadowOf((WebView) view).getLastLoadedUrl().startsWith("http")) {
            WebView web = (WebView) view;
            HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
            page.setInstanceFollowRedirects(false);
            String next = page.getHeaderField("Location");
            System.out.println("[web view] " + shadowOf(web).getLastLoadedUrl() + " -> " + page.getResponseCode() + " " + next);
            if (next != null) shadowOf(web).getWebViewClient().onPageStarted(web, next, null);
            followed = true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                followed |= followWebViews(((ViewGroup) view).getChildAt(i));
            }
        }
        return followed;
    }

    private static void printTexts(View view) {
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
}
