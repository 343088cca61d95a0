package com.google.api.android.plus;

/**
 * Values of the Google+ app's plus-one provider that this library reads.
 */
final class PlatformContract {

  /**
   * Only a holder of constants; the private constructor keeps it from being instantiated.
   */
  private PlatformContract() {
  }

  /**
   * Values of the "state" column of the plus-one content; any other value means not +1'd.
   */
  static final class PlusOneContent {
    /** The user is not signed in, so the +1 state is unknown. */
    static final int STATE_ANONYMOUS = -1;
    /** The user has +1'd the URI. */
    static final int STATE_PLUSONED = 1;

    private PlusOneContent() {
    }
  }
}
