package fm.gigbeat.android.ui.widget;

/**
 * Holds one filter choice for GridFilterAdapter: a label, an integer filter value, whether the
 * filter already exists, and a selected flag that starts false and is the only mutable field.
 */
public class FilterItem {

    private String mFilterLabel;
    private int mFilter;
    private boolean mIsSelected = false;
    private boolean mExists;


    public FilterItem(String label, int filter, boolean exists) {
        mFilterLabel = label;
        mFilter = filter;
        mExists = exists;
    }

    public String getLabel() {
        return mFilterLabel;
    }

    public int getFilter() {
        return mFilter;
    }

    public boolean exists() {
        return mExists;
    }


    public boolean isSelected() {
        return mIsSelected;
    }

    public void setSelected(boolean isSelected) {
        mIsSelected = isSelected;
    }
}
