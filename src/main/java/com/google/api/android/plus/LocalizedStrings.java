/*
 * Looks up text in a properties-style ResourceBundle on the context's class loader. It uses the
 * locale of the context's resource configuration, or the JVM default when any link in that chain
 * is null.
 */
package com.google.api.android.plus;

import android.content.Context;

import java.util.Locale;
import java.util.ResourceBundle;

/** Loads localized strings from the JAR's resource bundle. */
final class LocalizedStrings {
  private final Context context;

  LocalizedStrings(Context context) {
    this.context = context;
  }

  final String getString(String key) {
    Locale locale = Locale.getDefault();
    if ((context.getResources() != null)
        && (context.getResources().getConfiguration() != null)
        && (context.getResources().getConfiguration().locale != null)) {
      locale = context.getResources().getConfiguration().locale;
    }
    // ResourceBundle.getBundle throws MissingResourceException rather than returning null, and
    // getString throws for an absent key.
    ResourceBundle bundle = ResourceBundle.getBundle("com.google.android.apps.social.platform.jar_resources.strings",
        locale, context.getClassLoader());
    return bundle != null ? bundle.getString(key) : "";
  }
}
