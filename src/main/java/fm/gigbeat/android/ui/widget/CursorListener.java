/*
 * Declares one no-argument callback, onNeedsRefresh, for implementers.
 */
package fm.gigbeat.android.ui.widget;

public interface CursorListener {
    void onNeedsRefresh();
}
