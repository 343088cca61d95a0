/*
 * Handles taps on a ShareButton by starting its prepared share intent when the Google+ app is
 * ready. Otherwise it shows the matching Market dialog. The button's context must be an Activity,
 * because both the dialog and startActivityForResult need one.
 */
package com.google.api.android.plus;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.util.Log;
import android.view.View;

final class ShareClickListener implements View.OnClickListener {
  private ShareButton button;

  ShareClickListener(ShareButton button) {
    this.button = button;
  }

  @Override public final void onClick(View view) {
    // A non-Activity context, such as an application context, only logs and the click does
    // nothing.
    if (!(button.getContext() instanceof Activity)) {
      Log.e("ShareButton", "Not connected to Activity.");
    } else {
      Activity activity = (Activity) button.getContext();
      // Checks run in order: the version check first leads to the install dialog, then the
      // installed check leads to the update dialog, and only after both pass is the share started.
      if (!GooglePlus.getSingleton().isVersionAtLeast(button.getContext(), 0)) {
        PlusUtils.showShareDialog(activity);
      } else if (!GooglePlus.getSingleton().isGooglePlusInstalled(button.getContext())) {
        PlusUtils.showShareUpdateDialog(activity);
      } else if (button.shareIntent != null) {
        try {
          activity.startActivityForResult(button.shareIntent, GooglePlus.packageHash);
        } catch (ActivityNotFoundException ex) {
          Log.e("ShareButton", "Can't find Android Market.", ex);
        }
      }
    }
  }
}
