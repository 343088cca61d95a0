/*
 * Provides the home-screen widget that lists favorite events. All instances share one static
 * worker thread with its handler, plus one content observer. The constructor starts the thread.
 * Whichever of onEnabled or onUpdate runs first registers the observer on the favorite-events URI,
 * and passes it that handler so change callbacks run off the main thread. onUpdate then builds
 * each widget. On Honeycomb and later it binds a remote list adapter service and a click template
 * that opens event details. On older releases it starts a refresh service instead.
 */
package fm.gigbeat.android.provider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.widget.RemoteViews;

import fm.gigbeat.android.R;
import fm.gigbeat.android.service.FavListWidgetService;
import fm.gigbeat.android.service.FavWidgetService;
import fm.gigbeat.android.ui.BeamableEventDetailActivity;
import fm.gigbeat.android.ui.EventDetailActivity;
import fm.gigbeat.android.util.UIUtils;

public class FavListWidgetProvider extends AppWidgetProvider
{
    public static String CLICK_ACTION = "fm.gigbeat.android.widget.action.CLICK";
    public static String EXTRA_EVENT  = "fm.gigbeat.android.widget.extra.EVENT";

    /**
     * The observer is static so it is registered once per process. If the process dies, the field
     * is null again and the next onEnabled or onUpdate registers a new one.
     */
    private static DataProviderObserver sDataObserver;
    private static HandlerThread sWorkerThread;
    /**
     * This handler runs on the worker thread's looper and is given to the observer, so change
     * callbacks run on that thread.
     */
    private static Handler sWorkerQueue;

    /**
     * The first instance starts the worker thread and its queue; later instances reuse them.
     */
    public FavListWidgetProvider() 
    {   
        if (sWorkerThread == null)
        {
            sWorkerThread = new HandlerThread("FavListWidgetProvider-worker");
            sWorkerThread.start();
            // The thread's looper exists only after start(), so the handler has to be created
            // after the thread is started.
            sWorkerQueue = new Handler(sWorkerThread.getLooper());
        }
    }

    @Override
    public void onEnabled(Context ctx)
    {
        ContentResolver resolver = ctx.getContentResolver();
        
        Log.d("Gigbeat", "Widget provider udpated...");
        
        // This guard stops a second registration when both onEnabled and onUpdate run, which would
        // otherwise deliver each change twice.
        if (sDataObserver == null) 
        {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            ComponentName cn = new ComponentName(ctx, FavListWidgetProvider.class);
            sDataObserver = DataProviderObserver.getDataProviderObserver(mgr, cn, sWorkerQueue, ctx);
            // Passing true for descendants means changes to single-event URIs built under
            // CONTENT_URI also trigger the observer.
            resolver.registerContentObserver(GigbeatContract.FavoriteEvents.CONTENT_URI, true, sDataObserver);
            
            Log.d("Gigbeat", "Registered the content observer.");
        }
    }
    
    @Override
    public void onReceive(Context ctx, Intent intent)
    {
        String action = intent.getAction();
        
        if (action.equals(CLICK_ACTION))
        {
            
        }
        
        // This call is always made so the base class still dispatches the standard widget
        // broadcasts to onUpdate, onEnabled and the other callbacks.
        super.onReceive(ctx, intent);
    }
     
    
    @Override
    public void onUpdate(Context ctx, AppWidgetManager appWidgetMgr, int[] appWidgetIds)
    {
        
        ContentResolver resolver = ctx.getContentResolver();
        
        if (sDataObserver == null) 
        {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            ComponentName cn = new ComponentName(ctx, FavListWidgetProvider.class);
            sDataObserver = DataProviderObserver.getDataProviderObserver(mgr, cn, sWorkerQueue, ctx);
            resolver.registerContentObserver(GigbeatContract.FavoriteEvents.CONTENT_URI, true, sDataObserver);

            Log.d("Gigbeat", "Registered the content observer.");
        }
      
        // Each widget id is updated on its own. For ids {4, 9}, two RemoteViews are pushed; on
        // older releases the service is started twice.
        for (int i = 0; i < appWidgetIds.length; i++)
        {
            if (UIUtils.isHoneycomb())
            {
                Intent intent = new Intent(ctx, FavListWidgetService.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
                // Writing the whole intent, extras included, into its data URI makes intents for
                // different widget ids unequal under Intent.filterEquals. Without it, the system
                // would reuse one adapter binding for every widget.
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                
                RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.widget_fav_list);
                rv.setRemoteAdapter(appWidgetIds[i], R.id.fav_event_list, intent);
                // The empty view is shown in place of the list while the adapter returns no rows.
                rv.setEmptyView(R.id.fav_event_list, R.id.empty_view);
                
                /**
                 * Honeycomb widgets can receive clicks like a normal list, so
                 * set up the click template to handle clicks for individual items.
                 */
                Intent actIntent;
                // Ice Cream Sandwich and later open BeamableEventDetailActivity, while Honeycomb
                // opens EventDetailActivity.
                if (UIUtils.isIceCreamSandwich())
                {
                    actIntent = new Intent(ctx, BeamableEventDetailActivity.class);
                }
                else
                {
                    actIntent = new Intent(ctx, EventDetailActivity.class);
                }
                
                // With request code 0 and FLAG_UPDATE_CURRENT, all widgets share one
                // PendingIntent. The template names only the activity, and the fill-in intent set
                // on a tapped row is merged into it at launch.
                PendingIntent pending = PendingIntent.getActivity(ctx, 0, actIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                rv.setPendingIntentTemplate(R.id.fav_event_list, pending);
               
                appWidgetMgr.updateAppWidget(appWidgetIds[i], rv);
            }
            else
            {
                /**
                 * Pre-Honeycomb devices update the widget through the service.
                 */
                Intent intent = new Intent(ctx, FavWidgetService.class);
                // The intent carries no widget id, so starting it once per id sends identical
                // start requests to the same service.
                ctx.startService(intent);
            }
        }
        super.onUpdate(ctx, appWidgetMgr, appWidgetIds);
    }
}
