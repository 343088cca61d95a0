/*
 * Inserts one favourite venue through the content resolver and shows it as a StarredListItem row
 * through FavCursorAdapter. A tap on the row's star then runs the adapter's delete. The test
 * checks that the row is no longer starred, that the cursor listener asked for exactly one
 * refresh, and that the favourites table is empty.
 */
package fm.gigbeat.android.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.R;
import fm.gigbeat.android.provider.GigbeatContract;

@RunWith(GigbeatTestRunner.class)
public class StarredListItemTest {

    /**
     * Counts the listener's refresh requests; JUnit makes a new test instance for each test, so it
     * starts at 0.
     */
    private int mRefreshes;

    @Test
    public void tappingTheStarOfAFavouriteUnstarsAndDeletesIt() {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("display_name", "Brixton Academy");
        values.put("city", "London");
        values.put("venue_id", "17522");
        resolver.insert(GigbeatContract.FavoriteVenues.CONTENT_URI, values);

        FavCursorAdapter adapter = new FavCursorAdapter(context,
                resolver.query(GigbeatContract.FavoriteVenues.CONTENT_URI, null, null, null, null));
        adapter.setType(FavCursorAdapter.TYPE_VENUE);
        adapter.setCursorListener(new CursorListener() {
            @Override
            public void onNeedsRefresh() {
                mRefreshes++;
            }
        });
        StarredListItem row = (StarredListItem)adapter.getView(0, null, new FrameLayout(context));
        // The row starts starred because it comes from the favourites table; its mStarred field is
        // read directly.
        assertTrue(row.mStarred);

        // The adapter's delete runs at once, its result on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        row.findViewById(R.id.fav_indicator_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(row.mStarred);
        assertEquals(1, mRefreshes);
        Cursor left = resolver.query(GigbeatContract.FavoriteVenues.CONTENT_URI, null, null, null, null);
        // Zero rows shows that the delete reached the provider, not only the row's flag.
        assertEquals(0, left.getCount());
        left.close();
    }
}
