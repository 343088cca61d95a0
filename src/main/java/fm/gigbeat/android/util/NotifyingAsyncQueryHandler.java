package fm.gigbeat.android.util;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;

import java.lang.ref.WeakReference;

/**
 * An AsyncQueryHandler that hands each finished query to a listener, usually the fragment or
 * activity that started it.
 */
public class NotifyingAsyncQueryHandler extends AsyncQueryHandler {

	/**
	 * Held weakly, so a query still running does not keep a closed screen alive; its cursor is
	 * closed instead.
	 */
	private WeakReference<AsyncQueryListener> mListener;

	public interface AsyncQueryListener {
		void onQueryComplete(int token, Object cookie, Cursor cursor);
	}

	public NotifyingAsyncQueryHandler(ContentResolver resolver, AsyncQueryListener listener) {
		super(resolver);
		// Only a weak reference is held. A listener that nothing else keeps reachable can be
		// collected before the query ends, and its result is then dropped.
		mListener = new WeakReference<AsyncQueryListener>(listener);
	}

	/**
	 * Hands the result on from this handler's looper, never from inside startQuery, so a screen
	 * that starts its query in onCreate gets the result once its views exist.
	 */
	@Override
	protected void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {
		// Runs on this handler's looper after the current message has finished.
		post(new Runnable() {
			@Override
			public void run() {
				// The listener is read when the posted code runs, not when the query finished.
				AsyncQueryListener listener = mListener.get();
				if (listener != null) {
					listener.onQueryComplete(token, cookie, cursor);
				} else if (cursor != null) {
					// No one takes the cursor, so it is closed here.
					cursor.close();
				}
			}
		});
	}
}
