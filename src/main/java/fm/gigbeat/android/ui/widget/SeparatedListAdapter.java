package fm.gigbeat.android.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import fm.gigbeat.android.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows several adapters one after another, each below a header row with its title. Headers count
 * as positions, so a section of n rows takes n + 1 positions. Sections do not notify this adapter
 * themselves; whoever changes one calls notifyDataSetChanged here.
 */
public class SeparatedListAdapter extends BaseAdapter {

    /**
     * Headers always use type 0. Each section's types follow the types of the sections before it,
     * starting at 1: sections with 2 and 3 types use 1-2 and 3-5, for a total of 6.
     */
    private static final int TYPE_SECTION_HEADER = 0;

    /**
     * Sections by title, in the order they were first added.
     */
    public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();

    /**
     * Header rows; the header layout's root must be a TextView.
     */
    private final ArrayAdapter<String> mHeaders;

    /**
     * The view type count last handed to the list; types past it are not recycled.
     */
    private int mTypeCount = Integer.MAX_VALUE;

    public SeparatedListAdapter(Context context) {
        this(context, R.layout.list_header);
    }

    public SeparatedListAdapter(Context context, int headerLayout) {
        mHeaders = new ArrayAdapter<String>(context, headerLayout);
    }

    /**
     * A title that is already present keeps its place and header; its adapter is replaced.
     */
    public void addSection(String title, Adapter adapter) {
        // Only a new title gets a header, and a LinkedHashMap keeps the first insertion order on
        // put, so header index i stays the header of the i-th section.
        if (!sections.containsKey(title)) {
            mHeaders.add(title);
        }
        sections.put(title, adapter);
    }

    @Override
    public Object getItem(int position) {
        for (String title : sections.keySet()) {
            Adapter adapter = sections.get(title);
            // Each section takes its row count plus one header. With sections of 2 and 3 rows,
            // positions 0 and 3 are headers, and position 4 is row 0 of the second section.
            int size = adapter.getCount() + 1;

            if (position == 0) return title;
            if (position < size) return adapter.getItem(position - 1);

            position -= size;
        }
        // Positions past the last section give null.
        return null;
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Adapter adapter : sections.values()) {
            total += adapter.getCount() + 1;
        }
        return total;
    }

    @Override
    public int getViewTypeCount() {
        // Starts at 1 for the header type. Kept in mTypeCount so getItemViewType can drop types
        // the list has no slot for.
        int total = 1;
        for (Adapter adapter : sections.values()) {
            total += adapter.getViewTypeCount();
        }
        mTypeCount = total;
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        int type = 1;
        for (Adapter adapter : sections.values()) {
            int size = adapter.getCount() + 1;

            if (position == 0) return TYPE_SECTION_HEADER;
            if (position < size) {
                int sectionType = adapter.getItemViewType(position - 1);
                // A section added after the list read the type count brings types the list has
                // no room for.
                if (sectionType == IGNORE_ITEM_VIEW_TYPE || type + sectionType >= mTypeCount) {
                    return IGNORE_ITEM_VIEW_TYPE;
                }
                return type + sectionType;
            }

            position -= size;
            type += adapter.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Header rows are disabled, so not every item is enabled.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        for (Adapter adapter : sections.values()) {
            int size = adapter.getCount() + 1;

            if (position == 0) return false;
            if (position < size) {
                // Rows of a section that is not a ListAdapter are all enabled.
                return !(adapter instanceof ListAdapter) || ((ListAdapter)adapter).isEnabled(position - 1);
            }

            position -= size;
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionIndex = 0;
        for (Adapter adapter : sections.values()) {
            int size = adapter.getCount() + 1;

            // The list recycles views by type, and headers are the only type 0, so convertView
            // here is a header view or null.
            if (position == 0) return mHeaders.getView(sectionIndex, convertView, parent);
            if (position < size) return adapter.getView(position - 1, convertView, parent);

            position -= size;
            sectionIndex++;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so a row's id changes when a section above it grows.
        return position;
    }

}
