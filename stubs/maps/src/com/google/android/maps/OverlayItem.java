/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which a phone provides through
 * <uses-library android:name="com.google.android.maps"/> and which is not available here. Only the
 * members the app calls are present.
 */
package com.google.android.maps;

/**
 * A marked point with a title and a snippet.
 */
public class OverlayItem {

    protected final GeoPoint mPoint;
    protected final String mTitle;
    protected final String mSnippet;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
        mTitle = title;
        mSnippet = snippet;
    }
}
