package com.google.api.android.plus;

/**
 * Listener for account changed events.
 */
interface AccountChangeListener {

  /**
   * accountName may be null when no account is available.
   */
  void onAccountChanged(String accountName);

}
