/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which a phone provides through
 * <uses-library android:name="com.google.android.maps"/> and which is not available here. Only the
 * members the app calls are present.
 */
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain view in place of the map: it draws no tiles and keeps its centre, zoom level and
 * overlays. It is declared in layouts with an android:apiKey attribute, which it ignores.
 */
public class MapView extends FrameLayout {

    private static final int MAX_ZOOM_LEVEL = 21;

    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private final MapController mController = new MapController(this);
    GeoPoint mCenter = new GeoPoint(0, 0);
    int mZoom = 1;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public MapController getController() {
        return mController;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    public int getZoomLevel() {
        return mZoom;
    }

    public int getMaxZoomLevel() {
        return MAX_ZOOM_LEVEL;
    }

    /**
     * Nothing to load without tiles.
     */
    public void preLoad() {
    }

    /**
     * There are no zoom controls to show.
     */
    public void displayZoomControls(boolean takeFocus) {
    }

    /**
     * Ignored here; on the real view, true shows built-in zoom buttons.
     */
    public void setBuiltInZoomControls(boolean on) {
    }
}
