/*
 * Wraps a single Plus One insert or delete request so the intent can be built later on demand. The
 * constructor makes its own PlusOneApi from the credentials, and each getIntent call asks that API
 * for a fresh action intent.
 */
package com.google.api.android.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Supplies a Plus One action intent. */
final class ActionIntentSupplier implements IntentSupplier {
  private final PlusOneApi api;
  private final Uri entityUri;
  private final boolean insert;
  private final String token;

  public ActionIntentSupplier(
      Context context,
      String apiKey,
      String clientId,
      String version,
      Uri entityUri,
      boolean insert,
      String token) {
    this.api = new PlusOneApi(context, apiKey, clientId, version);
    this.entityUri = entityUri;
    this.insert = insert;
    this.token = token;
  }

  @Override
  public final Intent getIntent() {
    // The same entity, direction and token are used on every call, so repeated calls yield
    // equivalent intents.
    return api.createActionIntent(entityUri, insert, token);
  }
}
