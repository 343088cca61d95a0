/*
 * Loads button images, preferring drawables from the installed Google+ app and falling back to
 * PNGs bundled on the classpath. The constructor tries to get that app's Resources once.
 * getDrawable first asks getPackageDrawable for a drawable by name. Otherwise it builds a
 * density-specific classpath path, decodes it and keeps the decoded Bitmap in a map keyed by that
 * path for reuse.
 */
package com.google.api.android.plus;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache for the drawables to be loaded by the plus classes.
 */
class DrawableCache {
  /**
   * Keyed by the full classpath path, so the same resource name at different density buckets gets
   * separate entries.
   */
  private final Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
  private Resources resources;

  /**
   * If the Google+ package is absent or not readable, resources stays null and every lookup goes
   * to the bundled PNGs.
   */
  public DrawableCache(Context context) {
    try {
      Context packageContext = context.createPackageContext("com.google.android.apps.plus", 0);
      if (packageContext != null) {
        resources = packageContext.getResources();
      }
    } catch (SecurityException e) {
    } catch (PackageManager.NameNotFoundException e) {
    }
  }

  public final Drawable getDrawable(Context context, String resource) {
    Drawable drawable = getPackageDrawable(resource);

    if (drawable == null) {
      StringBuilder key = new StringBuilder();
      DisplayMetrics dm = context.getResources().getDisplayMetrics();
      int density = dm.densityDpi;
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inTargetDensity = density;
      // Picks the nearest bundled bucket and tells the decoder its source density so it scales to
      // the screen. For example, densityDpi 213 takes the hdpi branch with inDensity 240, so the
      // bitmap is scaled down to 213.
      if (density <= 200) {
        key.append("/com/google/android/apps/social/platform/jar_resources/mdpi/");
        options.inDensity = 160;
      } else if (density <= 280) {
        key.append("/com/google/android/apps/social/platform/jar_resources/hdpi/");
        options.inDensity = 240;
      } else {
        key.append("/com/google/android/apps/social/platform/jar_resources/xhdpi/");
        options.inDensity = 320;
      }
      key.append(resource);
      key.append(".png");
      Resources res = context.getResources();
      Bitmap bitmap;
      String cacheKey = key.toString();
      // containsKey is used rather than a null check, so a path whose decode returned null is also
      // cached and is not decoded again.
      if (bitmapCache.containsKey(cacheKey)) {
        bitmap = bitmapCache.get(cacheKey);
      } else {
        bitmap = BitmapFactory.decodeStream(
            DrawableCache.class.getResourceAsStream(key.toString()), null, options);
        bitmapCache.put(cacheKey, bitmap);
      }
      drawable = new BitmapDrawable(res, bitmap);
    }

    if (drawable == null) {
      Log.w("Google+ SDK", "Missing resource '" + resource + "'.");
    }
    return drawable;
  }

  /**
   * Returns null when no package Resources exist, the name has no drawable id (getIdentifier gives
   * 0), or loading throws NotFoundException.
   */
  private Drawable getPackageDrawable(String resource) {
    Drawable drawable = null;
    if (resources != null) {
      int resId = resources.getIdentifier(resource, "drawable", "com.google.android.apps.plus");
      if (resId != 0) {
        try {
          drawable = resources.getDrawable(resId);
        } catch (Resources.NotFoundException ex) {
          // continue (returns null)
        }
      }
    }
    return drawable;
  }
}
