/*
 * Holds venue map pins in a list that ItemizedOverlay reads through size and createItem.
 */
package fm.gigbeat.android.ui.widget;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Venue pins on the venue map, all drawn with one marker.
 */
public class VenueOverlay extends ItemizedOverlay<OverlayItem> {

    private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

    public VenueOverlay(Drawable marker) {
        super(marker);
    }

    public void addOverlay(OverlayItem item) {
        mOverlays.add(item);
        // populate must follow each add so the overlay rebuilds its items from the list; without
        // it the new pin would not be drawn.
        populate();
    }

    @Override
    protected OverlayItem createItem(int i) {
        return mOverlays.get(i);
    }

    @Override
    public int size() {
        return mOverlays.size();
    }

}
