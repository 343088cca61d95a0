/*
 * Drives sign-in for one auth token type as a state machine held in state. fetchAccount reads the
 * current account name on a background task. onAccountChanged then either asks for the external
 * sign-on activity or starts fetchToken. fetchToken either stores a token (SIGNED_IN), hands back
 * an authorization intent to launch, or signs out. Intents go to the first callback that agrees to
 * start them, and onActivityResult restarts the account or token fetch. Only one background task
 * exists at a time, because each new fetch cancels the previous one.
 */
package com.google.api.android.plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

final class AccountConnector implements Connector, AccountChangeListener {

  private String authTokenType;

  private Context appContext;

  /**
   * In a HashSet, a callback added twice is kept once, and the order in which callbacks are asked
   * to start an intent is not fixed.
   */
  private final Set<ConnectorCallbacks> callbacks = new HashSet<ConnectorCallbacks>();

  private ConnectionState state;

  private AsyncTask<Void, Void, Void> task;

  private String accountName;

  private String authToken;

  /**
   * Sign-on or authorization intent that no callback has agreed to start yet; addCallbacks offers
   * it to each newly added callback, and it is cleared once started or on signOut.
   */
  private Intent pendingIntent;

  /**
   * Each request code hashes a fixed string and keeps the low 16 bits, so it lies in 0..65535;
   * onActivityResult compares against these to pick out its own results.
   */
  private static final int authenticatorRequestCode = "android.accounts.AccountAuthenticator"
      .hashCode() & 0xFFFF;

  private static final int signOnRequestCode = "com.google.android.apps.plus.phone.SignOnActivity"
      .hashCode() & 0xFFFF;

  public AccountConnector(Context context, String authTokenType) {
    this.authTokenType = authTokenType;
    // Keeping the application context means the connector holds no reference to the activity
    // passed in.
    this.appContext = context.getApplicationContext();
    this.state = ConnectionState.SIGNED_OUT;
  }

  private void fetchAccount() {
    // State is set before the task starts so that onAccountChanged, which ignores results while
    // SIGNED_OUT, accepts the fetched name.
    this.state = ConnectionState.FETCHING_ACCOUNT;

    cancelTask();
    task = new AccountFetchTask(appContext) {
      @Override
      protected void onPostExecute(Void result) {
        onAccountChanged(getAccountName());
      }
    };
    task.execute();
  }

  private void cancelTask() {
    // A task cancelled this way does not run onPostExecute, so a stale result cannot reach
    // onAccountChanged or the token handling.
    if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
      task.cancel(true);
    }
    task = null;
  }

  @Override
  public void onAccountChanged(String accountName) {
    // A null name with no current account is not ignored here; it falls through to the sign-on
    // branch.
    if (state == ConnectionState.SIGNED_OUT
        || (accountName != null && accountName.equals(this.accountName))) {
      return;
    }

    // The account changed or vanished, so the old token is invalidated in AccountManager before
    // any new fetch.
    if (authToken != null) {
      AccountManager.get(appContext).invalidateAuthToken("com.google", authToken);
      authToken = null;
    }
    cancelTask();

    if (accountName == null) {
      this.state = ConnectionState.WAITING_FOR_ACCOUNT;

      // onSignedOut is sent only when a known account was lost, not when none was known.
      boolean wasSignedIn = this.accountName != null;
      this.accountName = null;

      pendingIntent = new Intent();
      pendingIntent.setComponent(new ComponentName("com.google.android.apps.plus",
          "com.google.android.apps.plus.phone.SignOnActivity"));
      if (wasSignedIn) {
        for (ConnectorCallbacks callback : callbacks) {
          callback.onSignedOut();
        }
      }

      // Only the first callback that agrees starts the sign-on activity; if none agrees, the
      // intent waits in pendingIntent.
      for (ConnectorCallbacks callback : callbacks) {
        if (callback.requestStartActivityForResult(pendingIntent, signOnRequestCode)) {
          pendingIntent = null;
          break;
        }
      }
      return;
    } else if (!accountName.equals(this.accountName)) {
      this.accountName = accountName;
      fetchToken();
    }
  }

  private void fetchToken() {
    this.state = ConnectionState.FETCHING_TOKEN;

    cancelTask();
    // The task captures the account name at call time; a later account change replaces it through
    // cancelTask.
    task = new TokenFetchTask(appContext, accountName, authTokenType) {
      @Override
      protected void onPostExecute(Void result) {
        // An intent takes priority because the user must approve access first, and
        // onActivityResult then calls fetchToken again. With neither an intent nor a token, the
        // attempt ends in signOut.
        if (getResultIntent() != null) {
          startAuthorization(getResultIntent());
        } else if (getAuthToken() != null) {
          onTokenReceived(getAuthToken());
        } else {
          signOut();
        }
      }
    };
    task.execute();
  }

  void startAuthorization(Intent intent) {
    state = ConnectionState.WAITING_FOR_AUTHORIZATION;

    pendingIntent = intent;
    for (ConnectorCallbacks callback : callbacks) {
      if (callback.requestStartActivityForResult(pendingIntent, authenticatorRequestCode)) {
        pendingIntent = null;
        break;
      }
    }
  }

  void onTokenReceived(String token) {
    cancelTask();

    // Any token already held is invalidated before the new one replaces it.
    if (authToken != null) {
      AccountManager.get(appContext).invalidateAuthToken("com.google", authToken);
    }
    authToken = token;
    state = ConnectionState.SIGNED_IN;

    for (ConnectorCallbacks callback : callbacks) {
      callback.onSignedIn(token);
    }
  }

  @Override
  public void addCallbacks(ConnectorCallbacks callback) {
    this.callbacks.add(callback);

    // A late callback is brought up to date: it hears the current sign-in state or is offered the
    // waiting intent. In FETCHING_ACCOUNT or FETCHING_TOKEN it hears nothing until the task
    // finishes.
    switch (state) {
      case SIGNED_OUT:
        callback.onSignedOut();
        break;
      case WAITING_FOR_ACCOUNT:
        if (pendingIntent != null && callback.requestStartActivityForResult(
            pendingIntent, signOnRequestCode)) {
          pendingIntent = null;
        }
        break;
      case WAITING_FOR_AUTHORIZATION:
        if (pendingIntent != null && callback.requestStartActivityForResult(
              pendingIntent, authenticatorRequestCode)) {
          pendingIntent = null;
        }
        break;
      case SIGNED_IN:
        callback.onSignedIn(authToken);
        break;
      default:
        // Do nothing
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results with other request codes are ignored. Any result code other than RESULT_OK,
    // including a cancelled activity, signs out.
    if (requestCode == authenticatorRequestCode || requestCode == signOnRequestCode) {
      if (resultCode != Activity.RESULT_OK) {
        signOut();
      } else {
        // After the sign-on activity no account is known yet, so the account is read again; after
        // authorization only the token is retried.
        if (accountName == null) {
          fetchAccount();
        } else {
          fetchToken();
        }
      }
    }
  }

  @Override
  public void signIn() {
    // In FETCHING_ACCOUNT or FETCHING_TOKEN a fetch is already running, so nothing happens.
    switch (state) {
      case SIGNED_IN:
        fetchToken();
        break;
      case WAITING_FOR_AUTHORIZATION:
        startAuthorization(pendingIntent);
        break;
      case SIGNED_OUT:
      case WAITING_FOR_ACCOUNT:
        fetchAccount();
        break;
      default:
        // Do nothing
    }
  }

  @Override
  public void signOut() {
    // The running fetch is cancelled first so that its result cannot arrive later and move the
    // state away from SIGNED_OUT.
    cancelTask();
    if (authToken != null) {
      AccountManager.get(appContext).invalidateAuthToken("com.google", authToken);
      authToken = null;
    }
    accountName = null;
    pendingIntent = null;
    state = ConnectionState.SIGNED_OUT;

    for (ConnectorCallbacks callback : callbacks) {
      callback.onSignedOut();
    }
  }

  @Override
  public void removeCallbacks(ConnectorCallbacks callback) {
    this.callbacks.remove(callback);
  }

  @Override
  public void refreshToken() {
    // The token is dropped before refetching, so isSignedIn reports false until the new token
    // arrives.
    cancelTask();
    if (authToken != null) {
      AccountManager.get(appContext).invalidateAuthToken("com.google", authToken);
      authToken = null;
    }

    if (accountName != null) {
      fetchToken();
    } else {
      fetchAccount();
    }
  }

  @Override
  public boolean isSignedIn() {
    return authToken != null;
  }

  @Override
  public String getToken() {
    return authToken;
  }

  enum ConnectionState {
    FETCHING_ACCOUNT, WAITING_FOR_ACCOUNT, FETCHING_TOKEN,
    WAITING_FOR_AUTHORIZATION, SIGNED_IN, SIGNED_OUT
  }

  static class AccountFetchTask extends AsyncTask<Void, Void, Void> {

    private final Context context;

    private String accountName;

    public AccountFetchTask(Context context) {
      this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... params) {
      // The account lookup blocks, so it runs in doInBackground, and the name is read back in
      // onPostExecute.
      accountName = GooglePlus.getSingleton().createAccountProvider(context).getAccount();
      return null;
    }

    public final String getAccountName() {
      return accountName;
    }
  }

  static class TokenFetchTask extends AsyncTask<Void, Void, Void> {

    private final Context context;

    private final String accountName;

    private final String authTokenType;

    private String token;

    private Intent resultIntent;

    public TokenFetchTask(Context context, String accountName, String authTokenType) {
      this.context = context.getApplicationContext();
      this.accountName = accountName;
      this.authTokenType = authTokenType;
    }

    @Override
    protected Void doInBackground(Void... params) {
      // With a null name no lookup happens and both results stay null, which fetchToken treats as
      // a failed sign-in.
      if (accountName != null) {
        AccountManager accountManager = AccountManager.get(this.context);
        Account account = null;
        // Matches the exact account name among all accounts; if none matches, token and intent
        // stay null.
        for (Account candidate : accountManager.getAccounts()) {
          if (accountName.equals(candidate.name)) {
            account = candidate;
            break;
          }
        }
        if (account != null) {
          // notifyAuthFailure is false and no callback or handler is given. getResult therefore
          // blocks this background thread, and a needed user approval comes back as KEY_INTENT
          // rather than as a notification.
          AccountManagerFuture<Bundle> future = accountManager
              .getAuthToken(account, authTokenType, false, null, null);
          try {
            Bundle result = future.getResult();

            resultIntent = result.getParcelable(AccountManager.KEY_INTENT);
            if (resultIntent != null) {
              // Clears any launch flags on the returned intent before it is started for a result.
              resultIntent.setFlags(0);
            }
            token = result.getString(AccountManager.KEY_AUTHTOKEN);
          } catch (Exception e) {
            // Leave the token unset; the caller treats that as a failed sign-in.
          }
        }
      }
      return null;
    }

    /**
     * @return the resultIntent
     */
    public final Intent getResultIntent() {
      return resultIntent;
    }

    /**
     * @return the token
     */
    public final String getAuthToken() {
      return token;
    }
  }
}
