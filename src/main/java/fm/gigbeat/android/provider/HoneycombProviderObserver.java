package fm.gigbeat.android.provider;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;

import fm.gigbeat.android.R;

/**
 * Uses the {@link AppWidgetManager} reference passed into its constructor to
 * notify (Honeycomb and later only) the widgets of a specific
 * {@link AppWidgetProvider} that their list data has changed.
 * 
 */
class HoneycombProviderObserver extends DataProviderObserver {

	/**
	 * Kept so onChange can ask for the current widget ids of this provider on each change; the
	 * superclass keeps neither.
	 */
	private AppWidgetManager mAppWidgetManager;
	private ComponentName mComponentName;

	/**
	 * Initialize the {@link ContentObserver} by giving it a {@link Handler}
	 * for dispatching {@link #onChange} messages, a reference to the
	 * {@link AppWidgetManager} instance to use when notifying the widgets, and
	 * the {@link AppWidgetProvider} component that should be notified.
	 * 
	 * @param widgetManager
	 * @param componentName
	 * @param handler
	 * @param context
	 */
	public HoneycombProviderObserver(AppWidgetManager widgetManager, ComponentName componentName, Handler handler,
			Context context) {
		super(widgetManager, componentName, handler, context);

		mAppWidgetManager = widgetManager;
		mComponentName = componentName;

	}

	/**
	 * Notifies the widgets of the {@link AppWidgetProvider} that the data of
	 * their event list has changed.
	 */
	@Override
	public void onChange(boolean selfChange) {
		// The superclass handler runs first, then every widget instance of mComponentName is told
		// to reload the list bound to R.id.fav_event_list.
		super.onChange(selfChange);

		// Refresh the widget
		mAppWidgetManager.notifyAppWidgetViewDataChanged(mAppWidgetManager.getAppWidgetIds(mComponentName),
				R.id.fav_event_list);
	}

}
