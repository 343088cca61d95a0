package fm.gigbeat.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import fm.gigbeat.android.GigbeatTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(GigbeatTestRunner.class)
public class EulaHelperTest {

    /** HomeActivity shows the wizard while isFirstRun, and what's new when the version is below its own. */
    @Test
    public void firstRunAndVersionFlags() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(EulaHelper.isFirstRun(context));
        assertEquals(0, EulaHelper.lastVersionNotification(context));

        EulaHelper.setLastVersionNotification(context, 7);
        EulaHelper.setFirstRunComplete(context);
        assertFalse(EulaHelper.isFirstRun(context));
        assertEquals(7, EulaHelper.lastVersionNotification(context));
    }
}
