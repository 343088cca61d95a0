/*
 * Broadcasts a refresh action whenever the observed data changes, after the superclass has done
 * its own change handling. It keeps only the context, which it needs to send that broadcast.
 */
package fm.gigbeat.android.provider;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

/**
 * Sends a refresh broadcast (pre-Honeycomb) when the observed data changes.
 * 
 */
class LegacyProviderObserver extends DataProviderObserver {
	private Context mContext;

	public LegacyProviderObserver(AppWidgetManager widgetManager, ComponentName componentName, Handler handler,
			Context context) {
		super(widgetManager, componentName, handler, context);

		mContext = context;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);

		Log.d("Gigbeat", "Sending resolver broadcast...");

		// The intent names no component, so it reaches every receiver registered for this action.
		Intent intent = new Intent();
		intent.setAction("fm.gigbeat.android.action.RESOLVER_REFRESH");
		mContext.sendBroadcast(intent);
	}

}
