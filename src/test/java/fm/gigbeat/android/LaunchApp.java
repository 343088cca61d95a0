package fm.gigbeat.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.device.Device;
import stubs.server.StandInServers;

/**
 * The start of the program: does the host's part. It starts the stand-ins, then the manifest's
 * launcher activity (or -Dactivity=class), lets the main looper run, prints the texts on screen
 * and writes target/screens/<Activity>.png. -Dqualifiers=xlarge-land gives a tablet;
 * -Daction=... and -Dextras=name=value,... go on the intent; -Dtap=N taps row N of the screen's
 * first list and shows the screen that opens.
 * Run it with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(GigbeatTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        StandInServers.start();
        Device.install();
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
        if (!System.getProperty("action", "").isEmpty()) intent.setAction(System.getProperty("action"));
        for (String extra : System.getProperty("extras", "").split(",")) {
            if (extra.indexOf('=') > 0) intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
        }
        Activity activity = show(intent);
        if (!System.getProperty("tap", "").isEmpty()) {
            // A person's tap on that row of the screen's first list, then the screen it opens.
            int row = Integer.parseInt(System.getProperty("tap"));
            AdapterView<?> list = firstList(activity.getWindow().getDecorView(), row);
            while (shadowOf(activity).getNextStartedActivity() != null) { }
            list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, list.getItemIdAtPosition(row));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) activity = show(next);
        }
        name = activity.getClass().getName();
        Class<?> type = activity.getClass();
        System.out.println("== " + name + (qualifiers.isEmpty() ? "" : " [" + qualifiers + "]"));
        if (activity.getActionBar() != null && activity.getActionBar().getTitle() != null) {
            System.out.println("[action bar] " + activity.getActionBar().getTitle());
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root);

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
    }

    /** Starts the activity and lets it settle, running the IntentServices it starts as a phone would. */
    private static Activity show(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent service; (service = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
                Class<?> serviceType = Class.forName(service.getComponent().getClassName());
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
