/*
 * Forwards every list-adapter call to a wrapped ListAdapter, so a subclass can change one
 * behaviour while every other call reaches the inner adapter unchanged. The constructor subscribes
 * to the inner adapter's data-set events and raises them again from the wrapper. Views bound to
 * the wrapper therefore refresh when the inner data changes or is invalidated.
 */
package fm.gigbeat.android.ui.widget;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public class AdapterWrapper extends BaseAdapter {
    
    /**
     * A null adapter makes the constructor throw, because it registers an observer on the adapter
     * straight away.
     */
    private ListAdapter mWrappedAdapter;
    
    public AdapterWrapper(ListAdapter adapter) {
        mWrappedAdapter = adapter;
        
        // Without this observer, lists attached to the wrapper would not redraw when the inner
        // adapter changes.
        mWrappedAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
            
            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }
    
    @Override
    public Object getItem(int position) {
        return mWrappedAdapter.getItem(position);
    }

    @Override
    public int getCount() {
        return mWrappedAdapter.getCount();
    }

    public int getViewTypeCount() {
        return mWrappedAdapter.getViewTypeCount();
    }

    public int getItemViewType(int position) {
        return mWrappedAdapter.getItemViewType(position);
    }

    public boolean areAllItemsEnabled() {
        return mWrappedAdapter.areAllItemsEnabled();
    }

    public boolean isEnabled(int position) {
        return mWrappedAdapter.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mWrappedAdapter.getView(position, convertView, parent);
    }

    @Override
    public long getItemId(int position) {
        return mWrappedAdapter.getItemId(position);
    }

    /**
     * Gives callers the inner adapter, so they can use its own methods past the wrapper.
     */
    public ListAdapter getWrappedAdapter() {
        return mWrappedAdapter;
    }

}
