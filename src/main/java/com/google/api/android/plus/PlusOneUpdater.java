/*
 * Applies a PlusOneStatus to a PlusOneButton. It writes the status into the button's response
 * field and switches the button between blank, on, off and error displays with a formatted count.
 * An unchanged status is ignored, so repeated provider notifications do not redraw the button.
 */
package com.google.api.android.plus;

import android.content.Context;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.NumberFormat;
import java.util.Locale;

class PlusOneUpdater  {
  /**
   * Package-visible so callers can tell which button an updater drives.
   */
  final PlusOneButton button;

  PlusOneUpdater(PlusOneButton button) {
    this.button = button;
  }

  public void update(PlusOneStatus value) {
    // Because equals ignores token, a status that differs only in token is treated as unchanged
    // and the stored response keeps its old token.
    if (value == null || !value.equals(button.response)) {
      button.response = value;
      // A null status cancels any fetch in progress and clears both the icon and the count.
      if (button.response == null) {
        button.cancelFetch();
        button.resetToBlank();
        button.setCountText(null);
      } else {
        switch (button.response.state) {
          case PENDING:
            button.resetToBlank();
            break;
          case OK:
            if (Boolean.TRUE.equals(button.response.plusOned)) {
              button.showOn();
            } else {
              button.showOff();
            }
            button.setCountText(formatCount(button.getContext(), button.response.count));
            break;
          case UNKNOWN:
            button.showOff();
            button.setCountText(null);
            break;
          case RETRY:
            button.showError();
            button.setCountText(null);
            break;
          case FAILED:
            button.showError();
            button.setCountText(null);
            // FAILED removes the click listener, so the button stays inert until it is given a new
            // one.
            button.setOnClickListener(null);
            break;
          default:
            break;
        }
      }
    }
  }

  /** Formats a number as a string. */
  private static String formatCount(Context context, int count) {
    // Reads the locale straight from the configuration, with no null checks, unlike
    // LocalizedStrings.
    Locale locale = context.getResources().getConfiguration().locale;
    LocalizedStrings resources = new LocalizedStrings(context);
    if (count < 0) {
      throw new IllegalArgumentException("Count must be non-negative.");
    } else {
      // Rounds to two significant digits before abbreviating. For example, 1234 becomes 1200
      // (width 4) and gives "1.2k". 999999 becomes 1000000 (width 7) and gives "1M".
      // Integer.MAX_VALUE becomes 2100000000 (width 10) and gives "Lots".
      BigDecimal largestSignificantDigits =
          new BigDecimal(count).round(new MathContext(2));
      int roundedCount = largestSignificantDigits.intValue();
      int width = Integer.toString(roundedCount).length();
      NumberFormat f = NumberFormat.getInstance(locale);
      // Counts below 1000 are shown exactly in every locale, with locale grouping.
      if (count < 1000) {
        return f.format(count);
      } else if (Locale.ENGLISH.getLanguage().equals(locale.getLanguage())) {
        if (width <= 6) {
          return f.format(roundedCount/1000.0) + "k";
        } else if (width <= 9) {
          return f.format(roundedCount/1000000.0) + "M";
        } else {
          return "Lots";
        }
      } else {
        // Non-English locales get the exact number up to 9999, then a single localized word with
        // no digits.
        if (count < 10000) {
          return f.format(count);
        } else {
          return resources.getString("many_plusones");
        }
      }
    }
  }
}
