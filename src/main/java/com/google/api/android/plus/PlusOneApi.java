/*
 * Talks to the Google+ app for the Plus One feature in two ways. queryStates reads per-URL states
 * from the app's content provider and turns each row into a PlusOneStatus. createActionIntent
 * builds an intent asking the app to add or remove a Plus One. Both carry the same API key, client
 * id and version: as query parameters on the provider URI and as extras on a template intent built
 * once in the constructor.
 */
package com.google.api.android.plus;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Provides access to the Google+ APIs.
 */
final class PlusOneApi {
  private final Context context;
  private final Uri plusOneUri;
  /**
   * Template only; createActionIntent copies it so callers never modify this shared instance.
   */
  private final Intent plusOneIntent;

  public PlusOneApi(Context context, String apiKey, String clientId, String version) {
    plusOneUri = Uri.parse("content://com.google.android.apps.plus.content.ApiProvider/plusone")
        .buildUpon()
        .appendQueryParameter("apiKey", apiKey)
        .appendQueryParameter("clientId", clientId)
        .appendQueryParameter("apiVersion", version)
        .build();
    plusOneIntent = new Intent("com.google.android.apps.plus.action.PLUSONE");
    plusOneIntent.putExtra("com.google.circles.platform.intent.extra.APIKEY", apiKey);
    plusOneIntent.putExtra("com.google.circles.platform.intent.extra.CLIENTID", clientId);
    plusOneIntent.putExtra("com.google.circles.platform.intent.extra.APIVERSION", version);
    // The application context is kept rather than the given one, so this object does not hold on
    // to an Activity.
    this.context = context.getApplicationContext();
  }

  /**
   * Returns a map with one entry per input URI. When the provider gives usable rows, each row
   * becomes an OK status. Otherwise every URI gets RETRY if the cursor carried extras, and FAILED
   * if the cursor was null, empty or missing a column.
   */
  public final Map<Uri, PlusOneStatus> queryStates(Set<Uri> uris) {
    int count = uris.size();
    Uri[] uriArray = uris.toArray(new Uri[0]);
    // The URL strings go in as selection args with no selection clause, so their order is the only
    // link between rows and URLs.
    String[] selectionArgs = new String[count];
    for (int i = 0; i < uriArray.length; i++) {
      selectionArgs[i] = uriArray[i].toString();
    }

    boolean mustRetry = false;
    // Returns early only from inside the try, so the finally clause closes the cursor on every
    // path through it.
    Cursor cursor = context.getContentResolver().query(plusOneUri, null, null, selectionArgs, null);
    if (cursor != null) {
      try {
        Bundle cursorExtras = cursor.getExtras();
        if (cursorExtras != null && !cursorExtras.isEmpty()) {
          // A cursor with extras means the query should be retried.
          mustRetry = true;
        }

        if (cursor.moveToFirst()) {
          int countColumn = cursor.getColumnIndex("count");
          int stateColumn = cursor.getColumnIndex("state");
          int tokenColumn = cursor.getColumnIndex("token");
          // getColumnIndex gives -1 for an absent column; if any of the three is absent, the
          // method falls through to the RETRY or FAILED result.
          if (countColumn != -1 && stateColumn != -1 && tokenColumn != -1) {
            Map<Uri, PlusOneStatus> result = new HashMap<Uri, PlusOneStatus>(uriArray.length);
            int i = 0;
            while (!cursor.isAfterLast()) {
              int resultCount = cursor.getInt(countColumn);
              // Maps the state to a tri-state Boolean: null for STATE_ANONYMOUS, true for
              // STATE_PLUSONED, and false for any other value.
              Boolean plusOned = cursor.getInt(stateColumn) == PlatformContract.PlusOneContent.STATE_ANONYMOUS
                  ? null
                  : cursor.getInt(stateColumn) == PlatformContract.PlusOneContent.STATE_PLUSONED;
              String token = cursor.getString(tokenColumn);
              // Row i is paired with uriArray[i], so the provider must return rows in the array's
              // order and no more rows than URIs, or indexing runs past the array.
              Uri uri = uriArray[i++];
              result.put(uri, (new PlusOneStatus.Builder())
                  .setUri(uri)
                  .setPlusOned(plusOned)
                  .setCount(resultCount)
                  .setToken(token)
                  .setState(PlusOneStatus.State.OK)
                  .build());
              cursor.moveToNext();
            }
            return result;
          }
        }
      } finally {
        cursor.close();
      }
    }

    // Both branches fill only uri and state, so count is 0, and plusOned and token are null.
    Map<Uri, PlusOneStatus> result = new HashMap<Uri, PlusOneStatus>();
    if (mustRetry) {
      for (Uri uri : uris) {
        result.put(uri,
            (new PlusOneStatus.Builder()).setUri(uri).setState(PlusOneStatus.State.RETRY).build());
      }
    } else {
      for (Uri uri : uris) {
        result.put(uri,
            (new PlusOneStatus.Builder()).setUri(uri).setState(PlusOneStatus.State.FAILED).build());
      }
    }
    return result;
  }

  /**
   * insert chooses the action extra: true sends "insert", false sends "delete". The intent is
   * pinned to the Google+ package.
   */
  public final Intent createActionIntent(Uri entityUri, boolean insert, String token) {
    Intent intent = new Intent(plusOneIntent);
    intent.setPackage("com.google.android.apps.plus");
    intent.putExtra("com.google.circles.platform.intent.extra.ENTITY", entityUri.toString());
    intent.putExtra("com.google.circles.platform.intent.extra.TOKEN", token);
    intent.putExtra("com.google.circles.platform.intent.extra.ACTION", insert ? "insert" : "delete");
    return intent;
  }
}
