package com.google.api.android.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Utility methods. */
final class PlusUtils {
  /** Returns an account provider that always returns null. */
  public static final AccountProvider createNullAccountProvider() {
    // Gives null for every call, which callers see as having no signed-in account.
    return new AccountProvider() {
      @Override public final String getAccount() {
        return null;
      }
    };
  }

  /** Returns a plus one query that always returns unknown. */
  public static final PlusOneQuery createPlusOneQuery(final Set<Uri> uris) {
    // The set is captured by reference, so later changes to it change the next getStates result.
    return new PlusOneQuery() {
      @Override public final Map<Uri, PlusOneStatus> getStates() {
        Map<Uri, PlusOneStatus> result = new HashMap<Uri, PlusOneStatus>();
        for (Uri uri : uris) {
          result.put(uri,
              new PlusOneStatus.Builder().setUri(uri).setState(PlusOneStatus.State.UNKNOWN).build());
        }
        return result;
      }
    };
  }

  /**
   * Built once per class load and shared by every Market intent below.
   */
  private static final Uri marketUri = Uri.parse("market://details").buildUpon()
      .appendQueryParameter("id", "com.google.android.apps.plus").build();

  /** Returns an intent for the Android Market. */
  public static final IntentSupplier createMarketIntentSupplier() {
    return new IntentSupplier() {
      @Override public final Intent getIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(marketUri);
        return intent;
      }
    };
  }

  /**
   * Stub connector that never signs in. addCallbacks and signIn both send the user to the Market
   * instead, and the other methods do nothing or report signed-out.
   */
  public static final Connector createConnector(final ConnectorCallbacks connectorCallbacks) {
    return new Connector() {
      // Requests the Market as soon as any callbacks are added, through the callbacks just passed
      // in.
      @Override public final void addCallbacks(ConnectorCallbacks callbacks) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(marketUri);
        callbacks.requestStartActivityForResult(intent, GooglePlus.packageHash);
      }

      @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) { }

      @Override public final void removeCallbacks(ConnectorCallbacks callbacks) { }

      @Override public final void refreshToken() { }

      // Uses the callbacks captured at creation, not any added later through addCallbacks.
      @Override public final void signIn() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(marketUri);
        connectorCallbacks.requestStartActivityForResult(intent, GooglePlus.packageHash);
      }

      @Override public final void signOut() { }

      @Override public final String getToken() {
        return null;
      }

      @Override public final boolean isSignedIn() {
        return false;
      }
    };
  }

  /**
   * Positive-button handler of the Market dialog; launching the Market is the only thing it does.
   */
  static final class MarketClickListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    public MarketClickListener(Activity activity) {
      this.activity = activity;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
      try {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(marketUri);
        activity.startActivityForResult(intent, GooglePlus.packageHash);
      } catch (ActivityNotFoundException ex) {
        Log.e("Google+ SDK", "Can't find Android Market.", ex);
      }
    }
  }

  /**
   * Shows a message looked up under one of two keys. Before Froyo it uses froyoKey with a single
   * OK button and no Market link. From Froyo on it uses key with Yes, which opens the Market, and
   * No.
   */
  private static final void showMarketDialog(Activity activity, String key, String froyoKey) {
    LocalizedStrings resources = new LocalizedStrings(activity);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
      new AlertDialog.Builder(activity).setMessage(resources.getString(froyoKey))
      .setNeutralButton(android.R.string.ok, null)
      .create().show();
    } else {
      new AlertDialog.Builder(activity).setMessage(resources.getString(key))
      .setPositiveButton(android.R.string.yes, new MarketClickListener(activity))
      .setNegativeButton(android.R.string.no, null)
      .create().show();
    }
  }

  /**
   * Each show method pairs a feature's first-install or update message key with that feature's
   * pre-Froyo message key.
   */
  public static final void showPlusOneDialog(Activity activity) {
    showMarketDialog(activity, "plus_one_market_message", "plus_one_froyo_message");
  }

  public static final void showPlusOneUpdateDialog(Activity activity) {
    showMarketDialog(activity, "plus_one_market_update_message", "plus_one_froyo_message");
  }

  public static final void showShareDialog(Activity activity) {
    showMarketDialog(activity, "share_market_message", "share_froyo_message");
  }

  public static final void showShareUpdateDialog(Activity activity) {
    showMarketDialog(activity, "share_market_update_message", "share_froyo_message");
  }

  public static final void showConnectDialog(Activity activity) {
    showMarketDialog(activity, "connect_market_message", "connect_froyo_message");
  }

  public static final void showConnectUpdateDialog(Activity activity) {
    showMarketDialog(activity, "connect_market_update_message", "connect_froyo_message");
  }
}
