package com.google.api.android.plus;

import android.content.Intent;

/** Returns an intent. */
interface IntentSupplier {
  /** Returns an intent. */
  public Intent getIntent();
}
