/*
 * Immutable result of a Plus One lookup for one URL: the URL, whether the user has +1'd it, the
 * count, a token and a query state. Builder collects fields so callers can set only the ones they
 * have. Failure results set only uri and state. Equality and hashing deliberately ignore token, so
 * two results that differ only in token count as the same.
 */
package com.google.api.android.plus;

import android.net.Uri;

/** Information about a single Plus One query. */
final class PlusOneStatus {
  /** A builder for a Plus One status. */
  static final class Builder {
    /**
     * Unset fields stay at Java defaults: null uri, plusOned, token and state, and a count of 0.
     */
    private Uri uri;
    private Boolean plusOned;
    private int count;
    private String token;
    private State state;

    public Builder() { }

    public final Builder setUri(Uri uri) {
      this.uri = uri;
      return this;
    }

    public final Builder setPlusOned(Boolean plusOned) {
      this.plusOned = plusOned;
      return this;
    }

    public final Builder setCount(int count) {
      this.count = count;
      return this;
    }

    public final Builder setToken(String token) {
      this.token = token;
      return this;
    }

    public final Builder setState(State state) {
      this.state = state;
      return this;
    }

    /**
     * Performs no validation; a status built without setState has a null state.
     */
    public final PlusOneStatus build() {
      return new PlusOneStatus(uri, plusOned, count, token, state);
    }
  }

  /** Transient state of the plus one query. */
  enum State {
    /** Waiting for the service to respond. */
    PENDING,
    /** Successfully found a state. */
    OK,
    /** Service unavailable: retry later. */
    RETRY,
    /** Unknown state. */
    UNKNOWN,
    /** Service failed: don't retry. */
    FAILED,
  }

  public final Uri uri;
  /**
   * Null is set for the anonymous provider state and on RETRY, FAILED and UNKNOWN results.
   */
  public final Boolean plusOned;
  public final int count;
  /**
   * Carried through to action intents but left out of equals and hashCode.
   */
  final String token;
  final State state;

  PlusOneStatus(Uri uri, Boolean plusOned, int count, String token, State state) {
    this.uri = uri;
    this.plusOned = plusOned;
    this.count = count;
    this.token = token;
    this.state = state;
  }

  /**
   * Combines count, uri, plusOned and state with the usual 31-multiplier scheme; token is excluded
   * to stay consistent with equals.
   */
  @Override
  public final int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + count;
    result = prime * result + ((uri == null) ? 0 : uri.hashCode());
    result = prime * result + ((plusOned == null) ? 0 : plusOned.hashCode());
    result = prime * result + ((state == null) ? 0 : state.hashCode());
    return result;
  }

  /**
   * Compares count, uri, plusOned and state, treating two nulls as equal.
   */
  @Override
  public final boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof PlusOneStatus)) {
      return false;
    }
    PlusOneStatus other = (PlusOneStatus) obj;
    if (count != other.count) {
      return false;
    }
    if (uri == null) {
      if (other.uri != null) {
        return false;
      }
    } else if (!uri.equals(other.uri)) {
      return false;
    }
    if (plusOned == null) {
      if (other.plusOned != null) {
        return false;
      }
    } else if (!plusOned.equals(other.plusOned)) {
      return false;
    }
    if (state == null) {
      if (other.state != null) {
        return false;
      }
    } else if (!state.equals(other.state)) {
      return false;
    }
    return true;
  }
}
