/*
 * Keeps Plus One buttons current by watching the Google+ provider for changes. Callers register an
 * updater per URL. The first registration subscribes this observer to the provider, and the map
 * becoming empty unsubscribes it. On each change notification it queries all watched URLs off the
 * main thread and then passes each result to that URL's updaters. Two locks guard the shared
 * state: this for the context and the observers map for the registrations.
 */
package com.google.api.android.plus;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class PlusOneObserver extends ContentObserver {
  /**
   * Each URL maps to the set of updaters showing it; a URL is removed once its set empties, so
   * size() counts watched URLs.
   */
  private final Map<Uri, Set<PlusOneUpdater>> observers = new HashMap<Uri, Set<PlusOneUpdater>>();
  /**
   * Set at each registration and read by onChange; null until the first registerObserver, which
   * makes onChange do nothing.
   */
  private Context context;

  public PlusOneObserver() {
    // Change callbacks are delivered on the main thread, where the AsyncTask below is created and
    // started.
    super(new Handler(Looper.getMainLooper()));
  }

  public final void registerObserver(Context context, Uri uri, PlusOneUpdater updater) {
    synchronized (this) {
      this.context = context.getApplicationContext();
    }

    synchronized (observers) {
      // Subscribes only on the transition from no watched URLs, so the observer is registered with
      // the resolver once, not once per URL.
      if (observers.size() == 0) {
        Uri plusOneUri = Uri.parse(
            "content://com.google.android.apps.plus.content.ApiProvider/plusone");
        // notifyForDescendants is true, so changes to any URI under the plusone path also trigger
        // onChange.
        context.getContentResolver().registerContentObserver(plusOneUri, true, this);
      }

      Set<PlusOneUpdater> watchers = observers.get(uri);
      if (watchers == null) {
        watchers = new HashSet<PlusOneUpdater>();
        observers.put(uri, watchers);
      }
      watchers.add(updater);
    }

  }

  public final void unregisterObserver(Context context, Uri uri, PlusOneUpdater updater) {
    synchronized (observers) {
      Set<PlusOneUpdater> watchers = observers.get(uri);
      if (watchers != null) {
        // The URL key is dropped only when this call actually removed the updater and left the set
        // empty.
        if (watchers.remove(updater) && watchers.size() == 0) {
          observers.remove(uri);
        }
      }

      // Also runs when nothing was registered for this URL, so the observer is unsubscribed
      // whenever the map ends up empty.
      if (observers.size() == 0) {
        context.getContentResolver().unregisterContentObserver(this);
      }
    }
  }

  @Override public final void onChange(boolean selfChange) {
    super.onChange(selfChange);

    Set<Uri> uris;
    synchronized (observers) {
      // A copy is taken under the lock so the query later runs without holding it while
      // registrations change.
      uris = new HashSet<Uri>(observers.keySet());
    }
    final Context appContext;
    synchronized (this) {
      appContext = context;
    }
    // Skips the query when no URLs are watched or no context has been recorded yet.
    if (appContext != null && uris.size() > 0) {
      new AsyncTask<Void, Void, Map<Uri, PlusOneStatus>>() {
        @Override protected final Map<Uri, PlusOneStatus> doInBackground(Void... params) {
          // Queries the uris copy taken under the lock, not the live observers key set.
          return GooglePlus.getSingleton().createPlusOneQuery(appContext, uris).getStates();
        }

        // Runs on the main thread, so updaters can touch views; a URL registered after the query
        // started gets no result until the next change.
        @Override protected final void onPostExecute(Map<Uri, PlusOneStatus> result) {
          super.onPostExecute(result);

          synchronized (observers) {
            for (Map.Entry<Uri, PlusOneStatus> value : result.entrySet()) {
              Set<PlusOneUpdater> updaters = observers.get(value.getKey());
              if (updaters != null) { // It might have been unregistered in the meantime.
                for (PlusOneUpdater updater : updaters) {
                  updater.update(value.getValue());
                }
              }
            }
          }
        }
      }.execute();
    }
  }
}
