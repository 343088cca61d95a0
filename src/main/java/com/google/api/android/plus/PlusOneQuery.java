package com.google.api.android.plus;

import android.net.Uri;

import java.util.Map;

/**
 * Queries Google+ for information about many objects.
 */
interface PlusOneQuery {
  /**
   * Returns a status for each queried URI; it may block, so callers run it off the main thread.
   */
  public Map<Uri, PlusOneStatus> getStates();
}
