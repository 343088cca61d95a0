/*
 * Drives the home-screen widgets the way a launcher would, using Robolectric's AppWidgetManager
 * shadow. The list widget's factory is bound and its rows are laid out in the widget's ListView.
 * The card widget's update service is built, and its RemoteViews are applied to fresh or existing
 * views. The older card service runs its work on a named HandlerThread. Gigs are starred before
 * each widget is created. Buttons are pressed by sending the widgets' action broadcasts, and after
 * each one the loopers are drained so its work finishes before the next check. A tap ends in a
 * started detail activity whose event extra holds the gig that was shown.
 */
package fm.gigbeat.android.provider;

import static fm.gigbeat.android.StarredGigs.star;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import fm.gigbeat.android.GigbeatTestRunner;
import fm.gigbeat.android.R;
import fm.gigbeat.android.receiver.FavoritesWidget;
import fm.gigbeat.android.service.FavListWidgetService;
import fm.gigbeat.android.service.FavWidgetService;
import fm.gigbeat.android.songkick.Event;
import fm.gigbeat.android.ui.BeamableEventDetailActivity;
import fm.gigbeat.android.ui.EventDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(GigbeatTestRunner.class)
public class WidgetsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow creates widgets and returns the views they currently show.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void theListWidgetShowsTheStarredGigsAndOpensOne() throws PendingIntent.CanceledException {
        star(app, "7001", "Radiohead", "O2 Academy Brixton", -3);
        star(app, "7012", "Massive Attack", "O2 Academy Brixton", 5);
        star(app, "7003", "Radiohead", "Roundhouse", 2);
        star(app, "7010", "Portishead", "Roundhouse", 14);
        ContentValues bare = new ContentValues();
        bare.put("performers", "[]");
        bare.put("venue", "{\"display_name\":\"Roundhouse\",\"city\":\"London, UK\"}");
        // The 7010 gig loses its performers and the venue's position, keeping only the venue's
        // name and city.
        app.getContentResolver().update(GigbeatContract.FavoriteEvents.CONTENT_URI, bare, "event_id='7010'", null);

        int id = widgets.createWidget(FavListWidgetProvider.class, R.layout.widget_fav_list);
        // Lets the provider's update reach the widget before its view is read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) widgets.getViewFor(id).findViewById(R.id.fav_event_list);
        assertSame(widgets.getViewFor(id).findViewById(R.id.empty_view), list.getEmptyView());

        // The home screen binds the list's service and asks its factory for the rows.
        Intent bind = new Intent(app, FavListWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The service is built with the bind intent, and its factory is taken as a host would take
        // it.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(FavListWidgetService.class, bind)
                .create().get().onGetViewFactory(bind);
        // Called in the order a host uses them, before it asks for the count.
        rows.onCreate();
        rows.onDataSetChanged();
        // Four gigs were starred but three rows come back. The tap below shows the first row is
        // the 7003 gig.
        assertEquals(3, rows.getCount());
        // A one-slot array lets the anonymous context record the fill-in intent.
        final Intent[] tapped = new Intent[1];
        // Records the fill-in intent a row's click hands on, instead of launching anything.
        final Context launcher = new ContextWrapper(app) {
            @Override
            public void startIntentSender(IntentSender sender, Intent fillIn, int mask, int values, int extra, Bundle options) {
                tapped[0] = fillIn;
            }
        };
        // Feeds the factory's rows into the real ListView, as the host's adapter would.
        list.setAdapter(new BaseAdapter() {
            public int getCount() {
                return rows.getCount();
            }

            public Object getItem(int position) {
                return null;
            }

            public long getItemId(int position) {
                return rows.getItemId(position);
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                // As the list service hands them on: marked as rows of a collection.
                RemoteViews rv = rows.getViewAt(position);
                rv.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                // Applying with the recording context routes row clicks to its startIntentSender.
                return rv.apply(launcher, parent);
            }
        });
        // Measuring and laying out the list makes it create its child rows. Without this,
        // getChildAt returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(0);
        assertEquals("Radiohead", text(row, R.id.title_view));
        assertEquals("Roundhouse", text(row, R.id.venue_view));
        assertEquals("London, UK", text(row, R.id.location_view));
        // A gig stored with no performers and no position for its venue shows its own name and venue.
        assertEquals("Portishead at Roundhouse", text(list.getChildAt(2), R.id.title_view));
        assertEquals("Roundhouse", text(list.getChildAt(2), R.id.venue_view));

        // A tap hands the row's event to the home screen, which fills it into the list's template.
        list.performItemClick(row, 0, 0);
        ((PendingIntent) list.getTag()).send(app, 0, tapped[0]);
        // The list's template pending intent, filled in with the row's intent, opens the event
        // screen.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(BeamableEventDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("7003", ((Event) open.getParcelableExtra("event")).getId());

        // Each widget broadcast gets a new provider; they share the one worker thread.
        long workers = workers();
        // Creating a second widget runs a new provider instance, yet no new worker thread may
        // appear.
        widgets.createWidget(FavListWidgetProvider.class, R.layout.widget_fav_list);
        assertEquals(workers, workers());
    }

    private static long workers() {
        // Counts the live threads with the worker's name.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("FavListWidgetProvider-worker")).count();
    }

    private View card(FavoritesWidget.UpdateService service) {
        // Applies the current update into a throwaway parent, giving a new view of the card as it
        // is now.
        return service.buildUpdate(service).apply(app, new FrameLayout(app));
    }

    @Test
    public void theCardWidgetStepsThroughTheGigsAndOpensTheOneShown() {
        star(app, "7012", "Massive Attack", "O2 Academy Brixton", 5);
        star(app, "7013", "Massive Attack", "Unknown venue", 26);

        widgets.createWidget(FavoritesWidget.class, R.layout.widget_favorites);
        // Creating the card widget starts its update service. That intent is used to build the
        // service.
        Intent update = shadowOf(app).getNextStartedService();
        FavoritesWidget.UpdateService service = Robolectric.buildService(FavoritesWidget.UpdateService.class, update)
                .create().startCommand(0, 1).get();

        View card = card(service);
        // With gigs starred, the card shows its container and hides the empty view.
        assertEquals(View.VISIBLE, card.findViewById(R.id.container).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.empty_view).getVisibility());
        assertEquals("Massive Attack", text(card, R.id.title_view));
        assertEquals("O2 Academy Brixton", text(card, R.id.venue_view));
        assertEquals("London, UK", text(card, R.id.city_view));

        // The button goes to the next gig, whose unknown venue is not shown; the card opens it.
        app.sendBroadcast(new Intent(FavoritesWidget.ACTION_NEXT));
        // Delivers the broadcast so the service moves to the next gig before the card is rebuilt.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, card(service).findViewById(R.id.venue_view).getVisibility());
        app.sendBroadcast(new Intent(FavoritesWidget.ACTION_OPEN));
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(BeamableEventDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("7013", ((Event) open.getParcelableExtra("event")).getId());
        // The home screen applies each update to the card it shows: back at the first gig, its venue shows.
        View shown = card(service);
        // With two gigs, the next press wraps back to the first.
        app.sendBroadcast(new Intent(FavoritesWidget.ACTION_NEXT));
        shadowOf(Looper.getMainLooper()).idle();
        // reapply changes the existing view, so the update must set the venue visible again, not
        // just hide it when unknown.
        service.buildUpdate(service).reapply(app, shown);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.venue_view).getVisibility());

        // Unstarring them all leaves the empty card.
        app.getContentResolver().delete(GigbeatContract.FavoriteEvents.CONTENT_URI, null, null);
        // Lets the service react to the deletion before the card is rebuilt.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, card(service).findViewById(R.id.empty_view).getVisibility());
    }

    /**
     * Drains the main looper first, so delivered broadcasts can post work to the loader thread,
     * then runs that work.
     */
    private static void idle(Looper loader) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(loader).idle();
    }

    @Test
    public void theOlderCardServiceOpensTheGigItShows() {
        star(app, "7012", "Massive Attack", "O2 Academy Brixton", 5);
        star(app, "7013", "Massive Attack", "Unknown venue", 26);
        // Its performers and venue are not known.
        ContentValues none = new ContentValues();
        none.putNull("performers");
        none.putNull("venue");
        // The 7013 gig keeps its name but has no performers or venue.
        app.getContentResolver().update(GigbeatContract.FavoriteEvents.CONTENT_URI, none, "event_id='7013'", null);

        Robolectric.buildService(FavWidgetService.class).create().startCommand(0, 1);
        Looper loader = null;
        // Finds the service's worker by thread name and takes its looper. If no such thread
        // exists, loader stays null and the idle call fails.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("fm.gigbeat.android.thread.WIDGET_SERVICE")) loader = ((HandlerThread) t).getLooper();
        }
        idle(loader);

        app.sendBroadcast(new Intent(FavWidgetService.ACTION_OPEN));
        idle(loader);
        // The first open shows the first starred gig.
        assertEquals("7012", ((Event) shadowOf(app).getNextStartedActivity().getParcelableExtra("event")).getId());
        app.sendBroadcast(new Intent(FavWidgetService.ACTION_NEXT));
        idle(loader);
        app.sendBroadcast(new Intent(FavWidgetService.ACTION_OPEN));
        idle(loader);
        Intent open = shadowOf(app).getNextStartedActivity();
        // The older service opens EventDetailActivity and still passes the gig even though its
        // performers and venue are null.
        assertEquals(EventDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("7013", ((Event) open.getParcelableExtra("event")).getId());
    }
}
