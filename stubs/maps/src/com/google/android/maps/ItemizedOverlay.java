/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which a phone provides through
 * <uses-library android:name="com.google.android.maps"/> and which is not available here. Only the
 * members the app calls are present.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * An overlay of items that share a marker. Subclasses hold the items and call populate after
 * changing them.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable mDefaultMarker;

    public ItemizedOverlay(Drawable defaultMarker) {
        mDefaultMarker = defaultMarker;
    }

    /**
     * This stub never calls it; the real populate does.
     */
    protected abstract Item createItem(int i);

    public abstract int size();

    /**
     * Called after the items changed; with nothing drawn there is nothing to redo.
     */
    protected final void populate() {
    }
}
