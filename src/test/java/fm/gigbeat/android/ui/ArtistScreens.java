package fm.gigbeat.android.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import fm.gigbeat.android.provider.GigbeatContract;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** What the artist screens' tests share: stored artists, waiting for the screen, reading it. */
final class ArtistScreens {

    /**
     * 86,400,000 ms; the long 1000L makes the whole product long, so multiples such as 30 * DAY
     * cannot overflow int.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;

    private ArtistScreens() {
    }

    /** Stores an artist as the imports do; onTourUntil is ms (null: not touring). */
    static Uri artist(String name, int songkickId, Long onTourUntil, int syncAccount, boolean near, boolean recommended) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("songkick_id", songkickId);
        values.put("on_tour_until", onTourUntil);
        values.put("sync_account", syncAccount);
        values.put("in_metro_area", near ? 1 : 0);
        values.put("is_recommendation", recommended ? 1 : 0);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(GigbeatContract.Artists.CONTENT_URI, values);
    }

    /** Lets the main looper and the background queries and loads run until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // At most 500 rounds of 20 ms, about ten seconds plus looper time, before the assertion
        // below fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The sleep gives background threads time to finish, since idling the main looper
                // alone does not run them.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failed test rather than a silently shortened
                // one.
                throw new AssertionError(e);
            }
        }
        assertTrue("the screen did not get there", condition.getAsBoolean());
    }

    /** The texts of every row the adapter gives, one string per row. */
    static List<String> rows(Adapter adapter, ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView gives a fresh row each time, so no recycled view's texts leak in.
            rows.add(String.join(" | ", texts(adapter.getView(i, null, list))));
        }
        return rows;
    }

    /**
     * Collects texts depth-first in child order, skipping empty TextViews.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view and everything under it contribute nothing, even where children are marked
        // visible.
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
