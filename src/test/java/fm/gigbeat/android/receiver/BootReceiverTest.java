/*
 * Robolectric test that a boot broadcast schedules one repeating wake-up alarm for
 * NotificationService and one for ArtistTourService, and that a second boot adds none. It also
 * checks that BootReceiver sets its KEY_DID_NOTIFY preference.
 */
package fm.gigbeat.android.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.service.ArtistTourService;
import fm.gigbeat.android.service.NotificationService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(GigbeatTestRunner.class)
public class BootReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootSetsTheReminderAndTourAlarmsOnce() {
        // Booting twice lets the count of 2 below prove that the second broadcast replaces the
        // alarms rather than adding a second pair.
        for (int boot = 0; boot < 2; boot++) {
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            // Idling the main looper runs the receiver before the next broadcast is sent or the
            // alarms are read.
            shadowOf(Looper.getMainLooper()).idle();
        }

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(2, scheduled.size());
        for (ScheduledAlarm alarm : scheduled) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            String service = shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
            if (service.equals(NotificationService.class.getName())) {
                // 6 * 3600000 ms is a six-hour interval, 21,600,000 ms.
                assertEquals(6 * 3600000L, alarm.getIntervalMs());
            } else {
                // Any alarm that is not for NotificationService must be for ArtistTourService,
                // repeating every 12 hours (43,200,000 ms).
                assertEquals(ArtistTourService.class.getName(), service);
                assertEquals(12 * 3600000L, alarm.getIntervalMs());
            }
        }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(BootReceiver.KEY_DID_NOTIFY, false));
    }
}
