/*
 * Hands each favorites-widget list request a new FavListViewsFactory built with the application
 * context and the request intent.
 */
package fm.gigbeat.android.service;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class FavListWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new FavListViewsFactory(this.getApplicationContext(), intent);
    }
}
