/*
 * Static helpers shared by the artist pages that tint an overlay and read or adjust the scroll
 * state of a list. Every helper ignores a null view or a list without children.
 */
package fm.gigbeat.android.ui.artist;

import android.util.Log;
import android.view.View;
import android.widget.ListView;

/**
 * Various methods common to the display of artist information.
 *
 */
public class ArtistDisplayUtils {
    private static final String TAG = ArtistDisplayUtils.class.getSimpleName();

    private ArtistDisplayUtils() {
    }

    public static void setAlphaOnViewBackground(View view, float alpha) {
        if (view != null) {
            // The alpha becomes the top byte of an otherwise zero colour, giving translucent
            // black. For example, 0.5 gives 127 << 24.
            view.setBackgroundColor(((int)(alpha*255) << 24));
        }
    }

    public static int getFirstListItemOffset(ListView listView) {
        if (listView==null || listView.getChildCount()==0) return 0;
        Log.d(TAG, "First item offset: " + listView.getChildAt(0).getTop());
        // Returns 0 for a null or empty list; otherwise the first visible position.
        return listView.getFirstVisiblePosition();
    }

    public static void requestToMoveToOffset(ListView listView, int offset) {
        // Acts only while the list is at its first row and the offset is zero or negative. For
        // example, an offset of -120 with the first child's top at -80 moves the list to -120,
        // while an equal top skips the call.
        if (listView==null || listView.getChildCount()==0 ||
                listView.getFirstVisiblePosition() != 0 || offset > 0) return;


        if (listView.getChildAt(0).getTop() != offset) {
            Log.d(TAG, "Offset: " + offset);
            listView.setSelectionFromTop(0, offset);
        }
    }
}
