package com.google.api.android.plus;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

/**
 * A widget allowing users to connect with Google Plus.
 * <p>
 * This widget appears as a plain image on top of a background of the
 * developer's choosing.
 */
public final class ConnectButton extends ImageButton {

  /**
   * Abstracts the checks of the Google Plus installation.
   */
  static class PlusChecker {

    /**
     * No setup is needed; the checker only forwards to the package-level singleton.
     */
    public PlusChecker() {}

    /**
     * @param context the application or activity context.
     * @return Whether the device has a proper Google Plus installation.
     */
    public boolean isInstalled(Context context) {
      // Uses getSingleton rather than getInstance, so this check does not throw before initialize
      // has been called.
      return GooglePlus.getSingleton().isGooglePlusInstalled(context);
    }

    /**
     * @param context the application or activity context.
     * @return Whether the device has a minimum acceptable version of the Google
     *         Plus application.
     */
    public boolean isVersionSupported(Context context) {
      return GooglePlus.getSingleton().isVersionAtLeast(context, 0);
    }

  }

  /**
   * Isolate interactions with the Android framework for resource lookups of
   * drawables.
   */
  static class DrawableProvider {
    /**
     * Loads the drawable by resource name through the singleton's shared cache, which is built
     * from the first context it receives.
     */
    public Drawable loadButtonImage(Context context, String buttonName) {
      return GooglePlus.getSingleton()
          .getResources(context)
          .getDrawable(context, buttonName);
    }
  }

  /**
   * Background colors that make sense to use when styling the button.
   */
  public enum BackgroundColor {

    /**
     * Recommended when the background appears more "light" than "dark".
     */
    LIGHT,

    /**
     * Recommended when the background appears more "dark" than "light".
     */
    DARK;

  }

  /**
   * Both collaborators are final and set once per constructor; the private constructor lets
   * different instances be supplied.
   */
  private final PlusChecker plusChecker;
  private final DrawableProvider drawableProvider;
  private BackgroundColor backgroundColor = BackgroundColor.LIGHT;

  /**
   * Creates the button from layout attributes.
   */
  public ConnectButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    setFocusable(true);
    setClickable(true);
    // Passing null still installs a ConnectClickListener, so every click runs the Activity and
    // version checks even when no user listener is set.
    setOnClickListener(null); // Assign click wrapper handler.
    this.drawableProvider = new DrawableProvider();
    this.plusChecker = new PlusChecker();
    initView();
  }

  /**
   * Delegate logic to another instance.
   */
  public ConnectButton(Context context) {
    // The null check can only follow this(...), because Java requires the delegating call to be
    // the first statement.
    this(context, new DrawableProvider(), new PlusChecker());
    if (context == null) {
      throw new NullPointerException("Context must not be null.");
    }
  }

  /**
   * Creates the button with the given drawable provider and plus checker.
   */
  private ConnectButton(
      Context context,
      DrawableProvider drawableProvider,
      PlusChecker plusChecker) {
    super(context);

    this.setFocusable(true);
    this.setClickable(true);
    this.setOnClickListener(null);
    this.drawableProvider = drawableProvider;
    this.plusChecker = plusChecker;
    initView();
  }

  /**
   * Apply sensible defaults to the widget.
   */
  private void initView() {
    // A fully transparent background with zero padding lets the image sit directly on whatever
    // lies behind the widget.
    ColorDrawable transparent = new ColorDrawable();
    transparent.setAlpha(0);
    setBackgroundDrawable(transparent);
    setPadding(0, 0, 0, 0);
    // Runs last in each constructor because drawableProvider must already be assigned.
    setImageDrawable(drawableProvider.loadButtonImage(
        this.getContext(),
        getButtonImageName()));
  }

  /**
   * @param backgroundColor the requested color of the widget's background. The
   *        default is {@link BackgroundColor#LIGHT}
   */
  public final void setBackgroundColor(BackgroundColor backgroundColor) {
    if (backgroundColor == null) {
      throw new NullPointerException("Background color must not be null.");
    }
    // Does not reload the image; the new color shows up at the next drawable state change.
    this.backgroundColor = backgroundColor;
  }

  @Override
  public final void setOnClickListener(OnClickListener l) {
    // Every listener, including null, is wrapped, so the Activity and Google Plus checks always
    // run before the caller's code.
    super.setOnClickListener(new ConnectClickListener(l));
  }

  /**
   * @return the image name that corresponds to the button's current state.
   */
  private String getButtonImageName() {
    // Pressed state and background color together select one of four image names, e.g. pressed
    // plus DARK gives "connect_dark_pressed".
    if (isPressed()) {
      switch (backgroundColor) {
        case LIGHT:
          return "connect_light_pressed";
        case DARK:
          return "connect_dark_pressed";
      }
    } else {
      switch (backgroundColor) {
        case LIGHT:
          return "connect_light_normal";
        case DARK:
          return "connect_dark_normal";
      }
    }
    // Reached only if BackgroundColor gains a value that the switches do not handle.
    return null;
  }

  /**
   * This method is dynamically invoked by the Android framework. The purpose
   * of this method is to set the state of the button appearance to match
   * the user touch state.
   */
  @Override
  protected final void drawableStateChanged() {
    // The framework calls this on press and release; reloading here swaps between the pressed and
    // normal images.
    super.drawableStateChanged();
    setImageDrawable(drawableProvider.loadButtonImage(
        this.getContext(),
        getButtonImageName()));
  }

  /**
   * A wrapper for click listeners to ensure the required context for
   * interactive user experience.
   */
  final class ConnectClickListener implements OnClickListener {

    private final OnClickListener clickListener;
    private ConnectButton outerButton;

    /**
     * Associate an inner listener to the class in order to decorate the
     * normal callback behavior.
     */
    public ConnectClickListener(OnClickListener customClickListener) {
      // Keeps the enclosing button so onClick can read its context and plusChecker.
      this.outerButton = ConnectButton.this;
      this.clickListener = customClickListener;
    }

    /**
     * Ensures the proper environment for processing an interactive connect
     * action before relaying the click.
     */
    @Override
    public void onClick(View v) {
      // The dialogs need an Activity; with any other context the click is logged and dropped.
      if (!(outerButton.getContext() instanceof Activity)) {
        // Cannot launch an activity context.
        Log.e("ConnectButton", "Not connected to Activity.");
        return;
      }

      Activity context = (Activity) outerButton.getContext();
      // The version check runs before the install check, and either failure shows a dialog and
      // returns without calling the user's listener.
      if (!outerButton.plusChecker.isVersionSupported(context)) {
        PlusUtils.showConnectDialog(context);
        return;
      } else if (!outerButton.plusChecker.isInstalled(context)) {
        PlusUtils.showConnectUpdateDialog(context);
        return;
      }

      // Relay click to inner click listener.
      if (clickListener != null) {
        clickListener.onClick(v);
      }

    }

  }

}
