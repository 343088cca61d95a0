/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which a phone provides through
 * <uses-library android:name="com.google.android.maps"/> and which is not available here. Only the
 * members the app calls are present.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * The activity a MapView lives in.
 */
public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
