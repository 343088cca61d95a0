/*
 * Reads the account name from the first row of a content provider query. It returns null when the
 * query gives no cursor or no rows.
 */
package com.google.api.android.plus;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Reads the current account from the Google+ app's content provider.
 */
class ContentProviderAccountProvider implements AccountProvider {

  private Context context;

  public ContentProviderAccountProvider(Context context) {
    this.context = context.getApplicationContext();
  }

  @Override
  public final String getAccount() {
    String[] columns = new String[] {"account"};
    Uri accountUri = Uri.parse("content://com.google.android.apps.plus.content.ApiProvider/account");
    Cursor accountCursor = context.getContentResolver()
        .query(accountUri, columns, null, null, null);

    if (accountCursor != null) {
      try {
        // finally closes the cursor even when getColumnIndexOrThrow throws because the account
        // column is missing.
        if (accountCursor.moveToFirst()) {
          int accountIndex =
              accountCursor.getColumnIndexOrThrow("account");
          return accountCursor.getString(accountIndex);
        }
      } finally {
        accountCursor.close();
      }
    }

    return null;
  }

  private ContentProviderAccountProvider() {}

}
