package com.google.api.android.plus;

import android.content.Intent;

/**
 * Implemented by the app so a Connector can launch activities and report session changes back to
 * it.
 */
public interface ConnectorCallbacks {

  /**
   * Requests that the given intent be started for a result.
   *
   * @param intent the intent to execute.
   * @param requestCode the request code to start the intent with.
   * @return true if the request was handled.
   */
  boolean requestStartActivityForResult(Intent intent, int requestCode);

  /**
   * Invoked to notify that a sign in event has occurred.
   */
  void onSignedIn(String token);

  /**
   * Invoked to notify that a sign out event has occurred.
   */
  void onSignedOut();

}
