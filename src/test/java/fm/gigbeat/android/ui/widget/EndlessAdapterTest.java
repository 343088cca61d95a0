package fm.gigbeat.android.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.R;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServers;

@RunWith(GigbeatTestRunner.class)
public class EndlessAdapterTest {

    /**
     * Polls up to 500 times, 20 ms apart (about 10 s), idling the main looper each round so the
     * background load can deliver its result; on timeout it returns quietly and the assertions
     * that follow fail.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void artistCalendarPagesAppendUntilExhausted() throws InterruptedException {
        StandInServers.start();
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(context);
        EventAdapter events = new EventAdapter(context);
        EndlessEventAdapter adapter = new EndlessEventAdapter(context, events, R.layout.list_item_pending);
        adapter.setArtistId("1001");

        // Only the pending row at first; showing it loads the first page of 5.
        assertEquals(1, adapter.getCount());
        adapter.getView(0, null, parent);
        // The pending row has no item behind it.
        assertNull(adapter.getItem(0));
        waitFor(() -> events.getCount() == 5);
        // 5 events plus the pending row.
        assertEquals(6, adapter.getCount());

        adapter.getView(5, null, parent);
        // The second page brings only 2 events, so 7 events plus the pending row make 8.
        waitFor(() -> events.getCount() == 7);
        assertEquals(8, adapter.getCount());

        // The third page is empty: the pending row goes and loading stops.
        adapter.getView(7, null, parent);
        waitFor(() -> adapter.getCount() == 7);
        assertEquals(7, adapter.getCount());
        // Index 6 is the last event loaded, and its first performer is the artist whose calendar
        // was asked for.
        assertEquals("1001", events.getItem(6).getPerformers()[0].getId());
    }
}
