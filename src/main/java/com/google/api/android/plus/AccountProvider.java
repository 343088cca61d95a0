package com.google.api.android.plus;

/**
 * Provides the Google+ account name.
 */
interface AccountProvider {
  /**
   * Synchronously returns the plus access account.
   * Be very careful to avoid blocking the UI thread while using this method.
   * Move it to an AsyncTask to avoid risking ANRs.
   */
  String getAccount();
}
