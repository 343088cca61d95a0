package com.google.api.android.plus;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;

/**
 * A view that contains the Google +1 button.
 */
public final class PlusOneButton extends LinearLayout {
  private static final int TEXT_COLOR = Color.parseColor("#222222");

  private static final Size DEFAULT_SIZE = Size.STANDARD;

  /** Sizes for the +1 button. */
  public enum Size {
    SMALL, MEDIUM, TALL, STANDARD
  }

  /** +1 annotations. */
  public enum Annotation {
    NONE, BUBBLE
  }

  /** Assets to render. */
  private final DrawableCache resourceLoader;

  Annotation annotation = Annotation.BUBBLE;
  private Size size = DEFAULT_SIZE;

  /** The +1 response for the current URI. */
  PlusOneStatus response;

  /** The button state. */
  ButtonState state = ButtonState.BLANK;

  private CountFetchTask loadTask;

  /** The current button. */
  final FrameLayout container;

  /** Spinner displayed while the network call is pending. */
  final ProgressBar spinner;

  /** The count bubble view. */
  final TextView countView;

  /** +1 response receiver logic. */
  private final PlusOneUpdater callbacks = new PlusOneUpdater(this);

  public PlusOneButton(Context context) {
    // The null check runs only after the two-argument constructor has already used the context, so
    // a null context fails there first.
    this(context, null);

    if (context == null) {
      throw new NullPointerException("Context must not be null.");
    }
  }

  public PlusOneButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    if (context == null) {
      throw new NullPointerException("Context must not be null.");
    }

    // Drawables come from the shared cache rather than app resources, so every name passed to
    // getDrawable must exist in that cache.
    this.resourceLoader = GooglePlus.getSingleton().getResources(context);

    setFocusable(true);
    setGravity(Gravity.CENTER);

    // Create container
    this.size = DEFAULT_SIZE;
    setOrientation(LinearLayout.HORIZONTAL);
    FrameLayout layout = new FrameLayout(context);
    layout.setFocusable(false);
    this.container = layout;
    // The state is still BLANK here, so this sizes the container from the blank drawable of the
    // default size.
    Drawable drawable = getButtonDrawable();
    addView(this.container, new LinearLayout.LayoutParams(
        drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));

    // Add spinner
    this.spinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmallInverse);
    this.spinner.setFocusable(false);
    this.spinner.setIndeterminate(true);
    layout.addView(this.spinner, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT, Gravity.CENTER));

    // Add empty text count view
    TextView view = new TextView(context);
    view.setFocusable(false);
    view.setGravity(Gravity.CENTER);
    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, getTextSize(this.size), context.getResources()
            .getDisplayMetrics()));
    view.setTextColor(TEXT_COLOR);
    view.setBackgroundDrawable(this.resourceLoader.getDrawable(
        context, getCountBackgroundName(this.size)));
    view.setVisibility(INVISIBLE);
    this.countView = view;
    // The count layout params are sized from the background set just above, so the background must
    // be applied first.
    LinearLayout.LayoutParams layoutParams = createCountLayoutParams();
    applyTextPadding(this.countView, this.size);
    addView(this.countView, layoutParams);
    // The bubble stays hidden until setCountText receives non-empty text with an annotation other
    // than NONE.
    this.countView.setVisibility(INVISIBLE);

    resetToBlank();
    // Installs the wrapper listener even with no client listener, so clicks still retry or launch
    // +1 by default.
    setOnClickListener(null);
  }

  /**
   * Sets the annotation shown on the +1 button. The default is
   * {@link Annotation#BUBBLE}.
   *
   * @param annotation The annotation to show
   */
  public final void setAnnotation(Annotation annotation) {
    if (annotation == null) {
      throw new NullPointerException("Annotation must not be null.");
    }
    this.annotation = annotation;
  }

  private void applyTextPadding(TextView view, Size size) {
    // Set padding to combat the padding that's baked into the +1 button drawable
    int padding = (int) (TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 3, getContext().getResources().getDisplayMetrics()));
    // Only TALL gets the 3dp bottom padding; every other size gets zero padding.
    view.setPadding(0, 0, 0, size == Size.TALL ? padding : 0);
  }

  /**
   * Sets a click listener on this button which forwards all click events to the
   * supplied listener after executing any default behavior.
   *
   * @param listener the listener to be called when the button is clicked
   */
  @Override
  public final void setOnClickListener(final View.OnClickListener listener) {
    super.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        // The client listener runs first, then the default behaviour for the current response
        // state.
        if (listener != null) {
          listener.onClick(view);
        }

        // Before a URL is set there is no response, and clicks only reach the client listener.
        if (response == null) {
          return;
        }

        switch (response.state) {
          // RETRY refetches the count; OK and UNKNOWN open the +1 flow; every other state ignores
          // the click.
          case RETRY:
            fetchCount();
            break;
          case OK:
            launchPlusOne();
            break;
          case UNKNOWN:
            launchPlusOne();
            break;
          default:
            // Do nothing
        }
      }
    });
  }

  /**
   * Sets the URL of the button.
   *
   * @param uri a valid URL; must not be null
   */
  public final void setUrl(String uri) {
    if (uri == null) {
      throw new NullPointerException("URI must not be null.");
    }

    setUrl(Uri.parse(uri));
  }

  /**
   * Sets the URL of the button.
   *
   * @param uri a valid URI; must not be null
   */
  public final void setUrl(Uri uri) {
    if (uri == null) {
      throw new NullPointerException("URI must not be null.");
    }

    // Setting the same URI again does nothing, so no duplicate fetch is started.
    Uri currentUri = response==null ? null : response.uri;
    if (uri.equals(currentUri)) {
      return;
    }

    if (currentUri != null) {
      // The callbacks stop watching the previous URI's +1 state before switching to the new
      // one.
      GooglePlus.getSingleton().unregisterUpdater(getContext(), currentUri, callbacks);
    }

    PlusOneStatus newResponse =
        new PlusOneStatus.Builder().setUri(uri).setState(PlusOneStatus.State.PENDING).build();
    // The new URI is stored as PENDING before the fetch starts, because fetchCount reads
    // response.uri.
    callbacks.update(newResponse);

    fetchCount();
  }

  /**
   * Sets the size of the button. The default is {@link Size#STANDARD}.
   *
   * @param size the size of the button
   */
  public final void setSize(Size size) {
    if (size == null) {
      throw new NullPointerException("Size must not be null.");
    }
    this.size = size;
    // All children are removed so they can be re-added in the order this size needs.
    removeAllViews();

    Drawable drawable = getButtonDrawable();
    this.container.setBackgroundDrawable(drawable);
    this.container.setLayoutParams(new LinearLayout.LayoutParams(
        drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
    this.countView.setBackgroundDrawable(this.resourceLoader.getDrawable(
        getContext(), getCountBackgroundName(this.size)));
    this.countView.setLayoutParams(createCountLayoutParams());
    float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
        getTextSize(this.size), getContext().getResources().getDisplayMetrics());
    this.countView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    applyTextPadding(this.countView, this.size);
    // TALL stacks the count bubble above the button; other sizes place it to the right of the
    // button.
    if (this.size == Size.TALL) {
      setOrientation(LinearLayout.VERTICAL);
      addView(this.countView);
      addView(this.container);
    } else {
      setOrientation(LinearLayout.HORIZONTAL);
      addView(this.container);
      addView(this.countView);
    }
    requestLayout();
  }

  @Override
  protected final void onAttachedToWindow() {
    super.onAttachedToWindow();
    // A fetch starts on every attach; fetchCount does nothing while no URL is set.
    fetchCount();
  }

  @Override
  protected final void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (response != null) {
      // Stops watching the current URI's +1 state before detaching, then drops the pending task
      // so its result is not applied.
      GooglePlus.getSingleton().unregisterUpdater(getContext(), response.uri, callbacks);
    }
    cancelFetch();
  }

  private void launchPlusOne() {
    // startActivityForResult needs an Activity, so a button built with any other context only logs
    // the click.
    if (!(getContext() instanceof Activity)) {
      Log.e(PlusOneButton.class.getSimpleName(), "Not connected to Activity.");
      return;
    }
    Activity activity = (Activity) getContext();

    if (!GooglePlus.getSingleton().isVersionAtLeast(getContext(), 0)) {
      PlusUtils.showPlusOneDialog(activity);
      return;
    }
    if (!GooglePlus.getSingleton().isGooglePlusInstalled(getContext())) {
      PlusUtils.showPlusOneUpdateDialog(activity);
      return;
    }

    Intent intent = GooglePlus.getSingleton()
        .createIntentProvider(getContext(), response).getIntent();
    if (intent != null) {
      try {
        // The result arrives in the hosting Activity under GooglePlus.packageHash as its request
        // code.
        activity.startActivityForResult(intent, GooglePlus.packageHash);
      } catch (ActivityNotFoundException e) {
        Log.e(PlusOneButton.class.getSimpleName(), "Couldn't find Android Market.");
        return;
      }
    }
  }

  /**
   * With no response there is no URI to fetch, so nothing happens.
   */
  private void fetchCount() {
    if (response != null) {
      // Any earlier task is detached first, so only the latest task can update this button.
      cancelFetch();
      this.loadTask = new CountFetchTask(this);
      this.loadTask.execute(response.uri);
    }
  }

  private static int getTextSize(Size size) {
    // 13sp is used for STANDARD and MEDIUM; TALL uses 15sp and SMALL uses 11sp.
    int textSize = 13;
    switch (size) {
      case TALL:
        textSize = 15;
        break;
      case SMALL:
        textSize = 11;
        break;
      default:
        // Do nothing
    }
    return textSize;
  }

  private LinearLayout.LayoutParams createCountLayoutParams() {
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
        this.countView.getBackground().getIntrinsicWidth(),
        this.countView.getBackground().getIntrinsicHeight());
    // A 1px gap separates bubble and button: below the bubble when TALL, left of it otherwise.
    layoutParams.bottomMargin = this.size == Size.TALL ? 1 : 0;
    layoutParams.leftMargin = this.size == Size.TALL ? 0 : 1;
    return layoutParams;
  }

  /** States of the +1 button rendering. */
  enum ButtonState {
    ON, OFF, BLANK, ERROR
  }

  /** Shows the count text, or hides the bubble when there is nothing to show. */
  final void setCountText(CharSequence count) {
    // Empty or null text, or annotation NONE, removes the bubble from layout with GONE rather than
    // INVISIBLE.
    if (!TextUtils.isEmpty(count) && this.annotation != Annotation.NONE) {
      this.countView.setVisibility(VISIBLE);
      this.countView.setText(count);
    } else {
      this.countView.setVisibility(GONE);
    }
  }

  /** Shows the button in its +1'd state. */
  final void showOn() {
    this.state = ButtonState.ON;
    this.container.setBackgroundDrawable(getButtonDrawable());
    this.spinner.setVisibility(INVISIBLE);
  }

  /** Shows the button in its not +1'd state. */
  final void showOff() {
    this.state = ButtonState.OFF;
    this.container.setBackgroundDrawable(getButtonDrawable());
    this.spinner.setVisibility(INVISIBLE);
  }

  /** Shows the button in its error state. */
  final void showError() {
    this.state = ButtonState.ERROR;
    this.container.setBackgroundDrawable(getButtonDrawable());
    this.spinner.setVisibility(INVISIBLE);
  }

  /** Resets the button state to its initial state. */
  final void resetToBlank() {
    this.state = ButtonState.BLANK;
    this.container.setBackgroundDrawable(getButtonDrawable());
    // Only the blank state shows the spinner; ON, OFF and ERROR hide it.
    this.spinner.setVisibility(VISIBLE);
  }

  /**
   * Returns the drawable to display depending on the size and state.
   *
   * @return the drawable
   */
  final Drawable getButtonDrawable() {
    String name;
    switch (this.size) {
      case SMALL:
        switch (state) {
          case ON:
            name = "ic_plusone_small_on";
            break;
          case OFF:
            name = "ic_plusone_small_off";
            break;
          case BLANK:
            name = "ic_plusone_small_off_blank";
            break;
          // ERROR, and any other state besides ON, OFF and BLANK, uses the disabled drawable.
          default:
            name = "ic_plusone_small_disabled";
        }
        break;
      case MEDIUM:
        switch (state) {
          case ON:
            name = "ic_plusone_medium_on";
            break;
          case OFF:
            name = "ic_plusone_medium_off";
            break;
          case BLANK:
            name = "ic_plusone_medium_off_blank";
            break;
          default:
            name = "ic_plusone_medium_disabled";
        }
        break;
      case TALL:
        switch (state) {
          case ON:
            name = "ic_plusone_tall_on";
            break;
          case OFF:
            name = "ic_plusone_tall_off";
            break;
          case BLANK:
            name = "ic_plusone_tall_off_blank";
            break;
          default:
            name = "ic_plusone_tall_disabled";
        }
        break;
      // STANDARD, the default size, takes this branch.
      default:
        switch (state) {
          case ON:
            name = "ic_plusone_standard_on";
            break;
          case OFF:
            name = "ic_plusone_standard_off";
            break;
          case BLANK:
            name = "ic_plusone_standard_off_blank";
            break;
          default:
            name = "ic_plusone_standard_disabled";
        }
    }
    return this.resourceLoader.getDrawable(getContext(), name);
  }

  private static String getCountBackgroundName(Size size) {
    String name;
    switch (size) {
      case SMALL:
        name = "global_count_bubble_small";
        break;
      case MEDIUM:
        name = "global_count_bubble_medium";
        break;
      case TALL:
        name = "global_count_bubble_tall";
        break;
      default:
        name = "global_count_bubble_standard";
    }
    return name;
  }

  /**
   * Holds the button so results can be applied, until detach clears it.
   */
  static final class CountFetchTask extends AsyncTask<Uri, Object, PlusOneStatus> {

    private PlusOneButton button;
    private final Context appContext;

    public CountFetchTask(PlusOneButton button) {
      this.button = button;
      // Keeps the application context so the background work does not hold the button's context.
      this.appContext = button.getContext().getApplicationContext();
    }

    @Override
    protected PlusOneStatus doInBackground(Uri... uris) {
      PlusOneQuery query = GooglePlus.getSingleton().createPlusOneQuery(
          this.appContext, new HashSet<Uri>(Arrays.asList(uris)));

      // Only the first URI's status is returned, though all passed URIs go to the query.
      return query.getStates().get(uris[0]);
    }

    @Override
    protected void onPostExecute(PlusOneStatus response) {
      // A detached task skips the update, so stale results never touch the button.
      if (this.button != null) {
        this.button.callbacks.update(response);
        // After the result is applied, the callbacks watch the provider for later changes to the
        // button's current URI.
        GooglePlus.getSingleton().registerUpdater(
            this.button.getContext(), this.button.response.uri, this.button.callbacks);
      }
    }

    public final void detach() {
      this.button = null;
    }
  }

  final void cancelFetch() {
    if (this.loadTask != null) {
      this.loadTask.detach();
      this.loadTask = null;
    }
  }
}
