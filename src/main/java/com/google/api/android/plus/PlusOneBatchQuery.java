/*
 * Binds a fixed set of URLs to a PlusOneApi built from the given credentials. getStates runs a
 * fresh provider query each time it is called.
 */
package com.google.api.android.plus;

import android.content.Context;
import android.net.Uri;

import java.util.Map;
import java.util.Set;

/** Performs multiple Plus One queries in a batch. */
final class PlusOneBatchQuery implements PlusOneQuery {
  private final PlusOneApi api;
  private final Set<Uri> uris;

  public PlusOneBatchQuery(
      Context context,
      String apiKey,
      String clientId,
      String version,
      Set<Uri> uris) {
    this.api = new PlusOneApi(context, apiKey, clientId, version);
    // The set is stored as given, so later changes to it by the caller show up in the next
    // getStates call.
    this.uris = uris;
  }

  @Override
  public final Map<Uri, PlusOneStatus> getStates() {
    return api.queryStates(uris);
  }
}
