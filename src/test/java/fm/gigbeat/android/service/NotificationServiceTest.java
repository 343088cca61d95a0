/*
 * Drives NotificationService over gigs starred with StarredGigs.star and inspects two results:
 * what the shadow NotificationManager holds under id 2, and how many FavoriteEvents rows have
 * did_notify set. Each test first writes any preferences it needs, then stars gigs with varying
 * last arguments, then runs the service once or more. The three tests cover one due gig reminded
 * once, several due gigs in one silent notification, and reminders turned off.
 */
package fm.gigbeat.android.service;

import static fm.gigbeat.android.StarredGigs.star;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.songkick.Event;
import fm.gigbeat.android.ui.EventDetailActivity;
import fm.gigbeat.android.ui.FavoritesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(GigbeatTestRunner.class)
public class NotificationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** What the 6-hourly alarm and the app's start do. */
    private void runReminders() {
        // handleIntent calls onHandleIntent synchronously, so anything posted is visible as soon
        // as this returns; the service is not destroyed between runs.
        Robolectric.buildIntentService(NotificationService.class, new Intent(app, NotificationService.class))
                .create().handleIntent();
    }

    private int notified() {
        Cursor c = app.getContentResolver().query(GigbeatContract.FavoriteEvents.CONTENT_URI, null, "did_notify=1", null, null);
        // did_notify is what keeps a gig from being reminded again; the count tells how many gigs
        // the runs have marked.
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void aGigWithinTwoDaysIsRemindedOnceAndOpensItsDetail() {
        star(app, "7003", "Radiohead", "Roundhouse", 1);
        // Starred with 5 against the first gig's 1; notified() coming out as 1 shows only 7003 was
        // counted as due.
        star(app, "7012", "Massive Attack", "O2 Academy Brixton", 5);

        runReminders();

        // Id 2 is where both the single-gig and the several-gig reminders are found.
        Notification n = shadowOf(manager).getNotification(2);
        assertEquals("Gig reminder", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Radiohead at Roundhouse", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // No ringtone chosen: the default sound; vibrate is on by default.
        assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);
        assertArrayEquals(new long[] { 100, 250, 100, 250 }, n.vibrate);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(EventDetailActivity.class.getName(), open.getComponent().getClassName());
        Event event = open.getParcelableExtra("event");
        assertEquals("7003", event.getId());
        assertEquals("Roundhouse", event.getVenue().getDisplayName());
        assertEquals("Radiohead", event.getPerformers()[0].getDisplayName());
        assertEquals(1, notified());

        // Clearing the shadow manager first means a notification found under id 2 after the next
        // run could only have been posted by that run; none is expected because 7003 is already
        // marked.
        manager.cancelAll();
        runReminders();
        assertNull(shadowOf(manager).getNotification(2));

        // A later reminder opens its own gig, not the first one's.
        star(app, "7002", "Caribou", "O2 Academy Brixton", 1);
        runReminders();
        // 7002 is not yet marked, so this run posts again under the same id 2.
        event = shadowOf(shadowOf(manager).getNotification(2).contentIntent).getSavedIntent().getParcelableExtra("event");
        assertEquals("7002", event.getId());
    }

    @Test
    public void severalGigsOpenMyGigsSilentlyWhenSoSet() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("preference_upcoming_notification_ringtone", "silent")
                .putBoolean("preference_upcoming_vibrate", false).commit();
        // Of -0.5, 1.5 and -3, the text "2 gigs" and a notified count of 2 show that the gig at -3
        // is left out and the other two are included.
        star(app, "7002", "Radiohead", "O2 Academy Brixton", -0.5);
        star(app, "7003", "Radiohead", "Roundhouse", 1.5);
        star(app, "7001", "Radiohead", "O2 Academy Brixton", -3);

        runReminders();

        Notification n = shadowOf(manager).getNotification(2);
        assertEquals("You have 2 gigs coming up", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // With the ringtone preference "silent" and vibrate false, sound and vibrate stay null and
        // the DEFAULT_SOUND bit stays clear.
        assertNull(n.sound);
        assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
        assertNull(n.vibrate);
        // With more than one gig, the content intent opens FavoritesActivity instead of an event's
        // detail.
        assertEquals(FavoritesActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(2, notified());
    }

    @Test
    public void remindersTurnedOffPostNothingAndKeepTheGigsDue() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("preference_upcoming_notifications", false).commit();
        star(app, "7003", "Radiohead", "Roundhouse", 1);

        runReminders();

        assertEquals(0, shadowOf(manager).size());
        // The gig stays unmarked when reminders are off, so it is not treated as already reminded.
        assertEquals(0, notified());
    }
}
