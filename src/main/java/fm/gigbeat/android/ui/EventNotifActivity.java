/*
 * Takes the launching intent's "events" array and "artist" name, hands them to the layout's
 * EventNotifFragment and loads its list, then cancels notification id 1.
 */
package fm.gigbeat.android.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import fm.gigbeat.android.R;
import fm.gigbeat.android.songkick.Event;

public class EventNotifActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event_notif);

        EventNotifFragment fragment = (EventNotifFragment)getSupportFragmentManager().findFragmentById(R.id.events_fragment);

        // getParcelableArrayExtra returns Parcelable[], which cannot be cast to Event[] as a
        // whole, so each element is cast and copied. A missing extra leaves events null.
        Parcelable[] parcelables = getIntent().getParcelableArrayExtra("events");
        Event[] events = null;
        if (parcelables != null) {
            events = new Event[parcelables.length];
            int i = 0;
            for (Parcelable parcelable : parcelables) {
              events[i] = (Event) parcelable;
              i++;
            }
        }

        if (fragment != null) {
            fragment.setEvents(events);
            fragment.setArtistName(getIntent().getStringExtra("artist"));
            fragment.loadEventList();
        }

        NotificationManager notifManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notifManager.cancel(1);
    }
}
