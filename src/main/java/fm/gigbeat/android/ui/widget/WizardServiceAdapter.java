/*
 * Shows the wizard's services in the order they were added, one row each with a title, a
 * description and a connected mark.
 */
package fm.gigbeat.android.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.model.WizardService;

import java.util.ArrayList;
import java.util.List;

/**
 * The welcome wizard's services: a title, a description and a mark that shows when the service
 * is connected.
 */
public class WizardServiceAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Grows only through addService, which does not notify the list, so callers call
     * notifyDataSetChanged after adding.
     */
    private List<WizardService> mServices = new ArrayList<WizardService>();

    public WizardServiceAdapter(Context context) {
        mContext = context;
    }

    public void addService(WizardService service) {
        mServices.add(service);
    }

    @Override
    public int getCount() {
        return mServices.size();
    }

    @Override
    public WizardService getItem(int position) {
        return mServices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Rows are reused without a view holder, so each bind looks up the three views again.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_wizard, parent, false);
        }
        WizardService service = mServices.get(position);
        ((TextView)convertView.findViewById(R.id.wizard_header_view)).setText(service.getTitle());
        ((TextView)convertView.findViewById(R.id.wizard_description_view)).setText(service.getDescription());
        // INVISIBLE rather than GONE keeps the mark's space, so rows for connected and unconnected
        // services line up the same.
        convertView.findViewById(R.id.wizard_indicator_view)
                .setVisibility(service.isActive() ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
