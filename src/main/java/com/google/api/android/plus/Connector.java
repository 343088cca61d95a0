package com.google.api.android.plus;

import android.content.Intent;

/**
 * Session contract handed out by GooglePlus.getConnector; callers register ConnectorCallbacks to
 * receive sign-in and sign-out events.
 */
public interface Connector {

  /**
   * A common status code sent from platforms to indicate authorization errors.
   */
  public static final int HTTP_AUTH_ERROR_STATUS_CODE = 401;

  /**
   * Signs the session in.
   */
  void signIn();

  /**
   * Signs the session out.
   */
  void signOut();

  /**
   * Fetches a new authentication token.
   */
  void refreshToken();

  /**
   * @return true whether the session is signed in or false not.
   */
  boolean isSignedIn();

  /**
   * @return the current authentication token.
   */
  String getToken();

  /**
   * @param listener the listener to add to a registered callbacks.
   */
  void addCallbacks(ConnectorCallbacks listener);

  /**
   * @param listener the callbacks to remove from the registered callbacks.
   */
  void removeCallbacks(ConnectorCallbacks listener);

  /**
   * Passes the results of an activity started through
   * {@link ConnectorCallbacks#requestStartActivityForResult} back to the
   * Connector.
   *
   * @param requestCode value returned from the activity.
   * @param resultCode value returned from the activity.
   * @param data value returned from the activity.
   */
  void onActivityResult(int requestCode, int resultCode, Intent data);

}
