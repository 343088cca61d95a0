/*
 * Watches a content URI and, on each change, reads the current account name on a background task
 * and passes it to every registered listener. The content observer is registered only when the set
 * is empty, that is, for the first listener. Later listeners just join the set.
 */
package com.google.api.android.plus;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Watches the Google+ account provider and notifies registered listeners of account changes.
 */
final class AccountObserver extends ContentObserver {

  private final Set<AccountChangeListener> listeners = new HashSet<AccountChangeListener>();
  private Context appContext;

  public AccountObserver() {
    // Because the handler uses the main looper, onChange and the listener calls from onPostExecute
    // run on the main thread.
    super(new Handler(Looper.getMainLooper()));
  }

  /**
   * Register a new {@link AccountChangeListener}.
   *
   * @param context The application context
   * @param listener The listener to register
   */
  public final void register(Context context, AccountChangeListener listener) {
    synchronized (this) {
      this.appContext = context.getApplicationContext();
    }
    synchronized (this.listeners) {
      if (this.listeners.size() == 0) {
        Uri accountUri = Uri.parse("content://com.google.android.apps.plus.content.ApiProvider/account");
        // notifyForDescendants is true, so changes to URIs under the account URI also trigger
        // onChange.
        context.getContentResolver().registerContentObserver(accountUri, true, this);
      }
      this.listeners.add(listener);
    }
  }

  @Override
  public final void onChange(boolean selfChange) {
    super.onChange(selfChange);
    if (this.listeners.size() != 0) {
      final Context context = this.appContext;
      // Each change starts its own lookup; several quick changes can notify listeners several
      // times with the same name.
      new AsyncTask<Void, Void, String>() {
        @Override
        protected String doInBackground(Void... params) {
          return GooglePlus.getSingleton().createAccountProvider(context).getAccount();
        }

        @Override
        protected void onPostExecute(String accountName) {
          super.onPostExecute(accountName);
          for (AccountChangeListener listener : listeners) {
            listener.onAccountChanged(accountName);
          }
        }
      }.execute();
    }
  }
}
