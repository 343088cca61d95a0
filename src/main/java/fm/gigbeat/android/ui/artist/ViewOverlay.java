package fm.gigbeat.android.ui.artist;

import android.view.View;

/**
 * Implemented by views that can be displayed overlaying other views when using a tab/view pager,
 * with a clickable child area (the touch intercept layer) and an alpha layer. Useful for controlling
 * view pager behaviour.
 *
 */
public interface ViewOverlay {

    /**
     * Shows the clickable layer over the page and routes its clicks to clickListener.
     */
    public void enableTouchInterceptor(View.OnClickListener clickListener);

    public void disableTouchInterceptor();

    /**
     * Sets the darkness of the overlay covering the page.
     */
    public void setAlphaLayerValue(float alpha);
}
