/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which a phone provides through
 * <uses-library android:name="com.google.android.maps"/> and which is not available here. Only the
 * members the app calls are present.
 */
package com.google.android.maps;

/**
 * Moves and zooms its MapView; with no tiles, animateTo is the same as setCenter.
 */
public class MapController {

    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mMapView.mCenter = point;
    }

    public void animateTo(GeoPoint point) {
        // This jumps at once, whereas the real controller animates.
        setCenter(point);
    }

    /**
     * The level is kept between 1 and the maximum.
     */
    public void setZoom(int zoomLevel) {
        mMapView.mZoom = Math.max(1, Math.min(zoomLevel, mMapView.getMaxZoomLevel()));
    }
}
