/*
 * Shows a grid of FilterItem choices, each a label with a marker for selection and a plus sign for
 * filters that don't exist yet. Items are appended or cleared through methods that notify the grid
 * at once. getView reads each item's flags on every bind, so a change to an item's selected state
 * shows after the next notifyDataSetChanged.
 */
package fm.gigbeat.android.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fm.gigbeat.android.R;

import java.util.ArrayList;

public class GridFilterAdapter extends BaseAdapter {

    private final Context mContext;
    private ArrayList<FilterItem> mItems;


    public GridFilterAdapter(Context context) {
        mContext = context;
        mItems = new ArrayList<FilterItem>();
    }

    public void addFilterItem(FilterItem item) {
        mItems.add(item);
        notifyDataSetChanged();
    }

    public void clear() {
        mItems.clear();
        notifyDataSetChanged();
    }


    public long getItemId(int position) {
        return position;
    }

    public int getCount() {
        return mItems.size();
    }

    public FilterItem getItem(int position) {
        // Positions past the end return null rather than throwing.
        return mItems.size() > position ? mItems.get(position) : null;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = newView(parent);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        FilterItem item = mItems.get(position);

        // The plus sign marks a filter that can still be added; filters that already exist hide
        // it.
        if (item.exists()) {
            holder.plusIndicatorView.setVisibility(View.GONE);
        } else {
            holder.plusIndicatorView.setVisibility(View.VISIBLE);
        }


        // Both indicators are set on every bind because recycled cells keep the previous item's
        // visibility.
        if (item.isSelected()) {
            holder.indicatorView.setVisibility(View.VISIBLE);
        } else {
            holder.indicatorView.setVisibility(View.GONE);
        }

        holder.labelView.setText(item.getLabel());
        return convertView;
    }

    public View newView(ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflater.inflate(R.layout.list_item_filter, parent, false);
        Typeface tfRoboto = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Medium.ttf");

        ViewHolder holder = new ViewHolder();
        holder.labelView = (TextView) root.findViewById(R.id.filter_label);
        holder.labelView.setTypeface(tfRoboto);

        holder.plusIndicatorView = (ImageView) root.findViewById(R.id.filter_add_indicator);
        // Kept as a plain View because only its visibility is ever changed.
        holder.indicatorView = root.findViewById(R.id.filter_selected_indicator);

        root.setTag(holder);
        return root;
    }

    static class ViewHolder {
        TextView labelView;
        ImageView plusIndicatorView;
        View indicatorView;
    }
}
