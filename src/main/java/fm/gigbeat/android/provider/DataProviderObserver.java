/*
 * Watches content changes for the favorites widget. The static factory returns a Honeycomb or a
 * legacy subclass, chosen by a platform check. The base class only forwards change events and asks
 * to receive changes made by its own process.
 */
package fm.gigbeat.android.provider;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import fm.gigbeat.android.util.UIUtils;

class DataProviderObserver extends ContentObserver
{
    /**
     * The manager, component name and context are not stored here; only the handler goes to
     * ContentObserver, which then runs onChange on that handler's thread.
     */
    protected DataProviderObserver(AppWidgetManager mgr, ComponentName cn, Handler h, Context ctx)
    {
        super(h);
    }
    
    public static DataProviderObserver getDataProviderObserver(AppWidgetManager mgr, 
                                                               ComponentName cn, Handler h, Context ctx)
    {
        if (UIUtils.isHoneycomb())
        {
            return new HoneycombProviderObserver(mgr, cn, h, ctx);
        }
        else
        {
            return new LegacyProviderObserver(mgr, cn, h, ctx);
        }
    }
    
    @Override
    public void onChange(boolean selfChange)
    {
        super.onChange(selfChange);
    }
    
    @Override
    public boolean deliverSelfNotifications()
    {
        // Returning true lets changes that this process itself makes still reach onChange.
        return true;
    }
}
