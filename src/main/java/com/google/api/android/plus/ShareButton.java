package com.google.api.android.plus;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * A view that contains the Google+ share button.
 */
public final class ShareButton extends ImageButton {
  private Size size = Size.STANDARD;

  /** The share intent to open when the button is pressed. */
  Intent shareIntent;

  public ShareButton(Context context) {
    super(context);
    setClickable(true);
    setFocusable(true);

    ColorDrawable colorDrawable = new ColorDrawable();
    // A fully transparent background hides the default ImageButton frame, so only the share icon
    // shows.
    colorDrawable.setAlpha(0);
    setBackgroundDrawable(colorDrawable);
    setPadding(0, 0, 0, 0);

    setSize(Size.STANDARD);
    setOnClickListener(new ShareClickListener(this));

    // This check runs only after the superclass constructor and setSize have already used the
    // context.
    if (context == null) {
      throw new NullPointerException("Context must not be null.");
    }
  }

  public ShareButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setClickable(true);
    setFocusable(true);

    ColorDrawable colorDrawable = new ColorDrawable();
    colorDrawable.setAlpha(0);
    setBackgroundDrawable(colorDrawable);
    setPadding(0, 0, 0, 0);

    setSize(Size.STANDARD);
    // Every constructor installs the share click handler, so the button works with no setup call.
    setOnClickListener(new ShareClickListener(this));
  }

  public ShareButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    setClickable(true);
    setFocusable(true);

    ColorDrawable colorDrawable = new ColorDrawable();
    colorDrawable.setAlpha(0);
    setBackgroundDrawable(colorDrawable);
    setPadding(0, 0, 0, 0);

    setSize(Size.STANDARD);
    setOnClickListener(new ShareClickListener(this));
  }

  /**
   * Sets the ShareIntentBuilder instance of the button.
   *
   * @param shareIntentBuilder The instance of ShareIntentBuilder to execute
   */
  public final void setShareIntent(ShareIntentBuilder shareIntentBuilder) {
    if (shareIntentBuilder == null) {
      throw new NullPointerException("Builder must not be null.");
    }
    // The intent is built once here; later changes to the builder need another setShareIntent
    // call.
    this.shareIntent = shareIntentBuilder.build();
  }

  public enum Size {
    STANDARD, LARGE
  }

  /**
   * Sets the size of the button. The default is Size.STANDARD;
   *
   * @param size The size of the button
   */
  public final void setSize(Size size) {
    if (size == null) {
      throw new NullPointerException("Size must not be null.");
    }
    this.size = size;
    DrawableCache resourceLoader = GooglePlus.getSingleton().getResources(getContext());
    // LARGE uses the large icon; STANDARD uses the default icon.
    setImageDrawable(resourceLoader.getDrawable(
        getContext(), this.size == Size.LARGE ? "ic_share_large" : "ic_share"));
  }
}
