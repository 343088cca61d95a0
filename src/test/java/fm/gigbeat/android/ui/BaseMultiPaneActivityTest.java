package fm.gigbeat.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(GigbeatTestRunner.class)
public class BaseMultiPaneActivityTest {

    /** A pane that shows the detail screen (here BaseActivityTest's) as a fragment. */
    public static class PaneActivity extends BaseMultiPaneActivity {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(R.id.event_detail_container);
            setContentView(container);
        }

        @Override
        protected FragmentReplaceInfo[] onSubstituteFragmentForActivityLaunch(String activityClassName) {
            if (BaseActivityTest.PlainActivity.class.getName().equals(activityClassName)) {
                return new FragmentReplaceInfo[] {
                        new FragmentReplaceInfo(Fragment.class, "event_details", R.id.event_detail_container) };
            }
            return null;
        }
    }

    private final PaneActivity activity = Robolectric.buildActivity(PaneActivity.class).setup().get();

    @Test
    public void substitutedActivityOpensAsFragmentWithTheExtras() {
        activity.openActivityOrFragment(new Intent(activity, BaseActivityTest.PlainActivity.class)
                .putExtra("color", "#1a1a1a"));
        shadowOf(Looper.getMainLooper()).idle();

        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("event_details");
        assertEquals(R.id.event_detail_container, fragment.getId());
        assertEquals("#1a1a1a", fragment.getArguments().getString("color"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void otherActivityStarts() {
        Intent intent = new Intent(activity, PaneActivity.class);
        activity.openActivityOrFragment(intent);

        assertEquals(intent, shadowOf(activity).getNextStartedActivity());
    }
}
