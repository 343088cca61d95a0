package fm.gigbeat.android.ui.widget;

/**
 * An adapter whose rows are StarredListItems; it is told when a row's star is tapped.
 */
public interface StarredListAdapter {
    /**
     * isSelected is the row's new state, already flipped by the row.
     */
    void updateSelected(StarredListItem item, boolean isSelected);
}
