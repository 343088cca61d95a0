package com.google.api.android.plus;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Creates intents to share objects via Google+.
 */
final class ShareIntentFactory {
  private final Intent intent;

  public ShareIntentFactory(String apiKey, String clientId, String version,
      Uri url, String prefillText, ArrayList<Uri> uriToStream) {
    // The URL is the intent data; with no data and no stream, text/plain is set so the
    // intent still has a type.
    intent = new Intent("com.google.android.apps.plus.SHARE_GOOGLE", url);
    intent.setPackage("com.google.android.apps.plus");
    intent.putExtra("com.google.android.apps.plus.API_KEY", apiKey);
    intent.putExtra("com.google.android.apps.plus.CLIENT_ID", clientId);
    intent.putExtra("com.google.android.apps.plus.VERSION", version);
    intent.putExtra(Intent.EXTRA_TEXT, prefillText);

    if (uriToStream != null && !uriToStream.isEmpty()) {
      // A single URI goes in as one Parcelable, several as a list.
      if (uriToStream.size() > 1) {
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriToStream);
      } else {
        intent.putExtra(Intent.EXTRA_STREAM, uriToStream.get(0));
      }
      intent.setDataAndType(url, "image/*");
    } else if (url == null) {
      intent.setType("text/plain");
    }
  }

  /**
   * A copy is returned, so callers cannot change the intent kept by this builder.
   */
  public final Intent copyIntent() {
    return new Intent(intent);
  }
}
