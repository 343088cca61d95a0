package com.google.api.android.plus;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

/**
 * A builder for the Intent used to launch the Google+ app for sharing.
 */
public final class ShareIntentBuilder {
  /** The API key assigned to your application. */
  private final String apiKey;

  /** The client name of the application filing the request. */
  private final String clientId;

  /** The API version this client targets. */
  private final String apiVersion;

  /** The images to attach to the post. */
  private final ArrayList<Uri> images = new ArrayList<Uri>();

  /** The URL to show the preview for. */
  private Uri url;

  /** The natural language description of what is being shared. */
  private String content;

  /**
   * Creates an instance.
   *
   * @param apiKey The API key assigned to your application
   * @param clientId The client name of the application filing the request
   * @param apiVersion The API version this client targets
   */
  ShareIntentBuilder(String apiKey, String clientId, String apiVersion) {
    // These values are passed unchanged into every intent this builder creates.
    this.apiKey = apiKey;
    this.clientId = clientId;
    this.apiVersion = apiVersion;
  }

  /**
   * Sets the URL of the object you are sharing.
   *
   * @param url The URL to set
   * @return this instance for chaining
   */
  public final ShareIntentBuilder setUrl(Uri url) {
    this.url = url;
    return this;
  }

  /**
   * Sets the URL of the object you are sharing.
   *
   * @param url The URL to set
   * @return this instance for chaining
   */
  public final ShareIntentBuilder setUrl(String url) {
    // A null string clears the URL instead of being parsed.
    this.url = url == null ? null : Uri.parse(url);
    return this;
  }

  /**
   * Adds an image to attach with the share request.
   *
   * @param uri The uri of the image
   * @return this instance for chaining
   */
  public final ShareIntentBuilder addImage(Uri uri) {
    // Duplicates and nulls are added as given, in call order.
    images.add(uri);
    return this;
  }

  /**
   * Sets the natural language description of what is being shared.
   *
   * @param content The content to set
   * @return this instance for chaining
   */
  public final ShareIntentBuilder setContent(String content) {
    this.content = content;
    return this;
  }

  /**
   * Creates the intent to launch.
   *
   * @return The new intent
   */
  public final Intent build() {
    // Each call builds a fresh intent from the current field values.
    return new ShareIntentFactory(apiKey, clientId, apiVersion, url, content, images).copyIntent();
  }

}
