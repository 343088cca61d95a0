/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which a phone provides through
 * <uses-library android:name="com.google.android.maps"/> and which is not available here. Only the
 * members the app calls are present.
 */
package com.google.android.maps;

/**
 * A point in microdegrees.
 */
public class GeoPoint {

    private final int mLatitudeE6;
    private final int mLongitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        mLatitudeE6 = latitudeE6;
        mLongitudeE6 = longitudeE6;
    }

    public int getLatitudeE6() {
        return mLatitudeE6;
    }

    public int getLongitudeE6() {
        return mLongitudeE6;
    }
}
