/*
 * Lists event search results kept as a raw JSON array, one row per event object with its name,
 * optional venue, city and start date. setEvents replaces the whole array, and until it is called
 * the count is zero. getView reads fields straight from each JSON object; a missing required field
 * is logged and leaves the row partly bound.
 */
package fm.gigbeat.android.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fm.gigbeat.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventSearchAdapter extends BaseAdapter {

    private JSONArray mEvents;
    private Context mContext;


    public EventSearchAdapter(Context context) {
        mContext = context;
    }

    /**
     * Replaces the data without notifying observers, so callers must call notifyDataSetChanged
     * afterwards.
     */
    public void setEvents(JSONArray events) {
        mEvents = events;
    }

    public int getCount() {
        return mEvents != null ? mEvents.length() : 0;
    }

    /**
     * Returns null when the entry at position is not a JSON object or is out of range, because the
     * JSONException is swallowed.
     */
    public JSONObject getItem(int position) {

        JSONObject object = null;
        try {
            object = mEvents.getJSONObject(position);
        } catch (JSONException e) {
        }
        return object;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = newView(parent);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();

        try {
            JSONObject event = mEvents.getJSONObject(position);

            // "displayName", "location.city" and "start.date" are required. If one is absent,
            // getString throws and binding stops at that field, so the later views keep what the
            // recycled row showed.
            holder.nameView.setText(event.getString("displayName"));

            // The venue line is hidden both when the venue object is absent and when its name is
            // the "Unknown venue" placeholder, compared ignoring case.
            if (event.has("venue")) {
                if (!event.getJSONObject("venue").getString("displayName").equalsIgnoreCase("Unknown venue")) {
                    holder.venueNameView.setVisibility(View.VISIBLE);
                    holder.venueNameView.setText(event.getJSONObject("venue").getString("displayName"));
                } else {
                    holder.venueNameView.setVisibility(View.GONE);
                }
            } else {
                holder.venueNameView.setVisibility(View.GONE);
            }

            holder.locationView.setText(event.getJSONObject("location").getString("city"));

            // Dates arrive as "yyyy-MM-dd" text: "2013-05-04" becomes midnight of that day in the
            // default time zone and shows "May 04".
            long date = parseDate(event.getJSONObject("start").getString("date"));
            SimpleDateFormat format = new SimpleDateFormat("MMM dd");
            Date eventDate = new Date(date);
            holder.dateView.setText(format.format(eventDate));


        } catch (JSONException e) {
            Log.e("Gigbeat", "Invalid event: " + e.toString());
        }

        return convertView;
    }

    public View newView(ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.list_item_event, parent, false);
        Typeface tfGigbeat = Typeface.createFromAsset(mContext.getAssets(), "fonts/gigbeat.ttf");

        ViewHolder holder = new ViewHolder();
        holder.nameView = (TextView) view.findViewById(R.id.event_text_one);
        holder.nameView.setTypeface(tfGigbeat);

        holder.venueNameView = (TextView) view.findViewById(R.id.event_text_two);
        holder.locationView = (TextView) view.findViewById(R.id.event_text_three);
        holder.dateView = (TextView) view.findViewById(R.id.event_date_view);

        view.setTag(holder);
        return view;
    }

    /**
     * Returns epoch millis, or -1 when the text doesn't parse as yyyy-MM-dd.
     */
    private long parseDate(String date) {

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        long time = -1;
        Date parsed = null;
        try {
            parsed = format.parse(date);
            time = parsed.getTime();
        } catch (ParseException e) {
        }
        return time;
    }

    static class ViewHolder {
        TextView nameView;
        TextView venueNameView;
        TextView dateView;
        TextView locationView;
    }
}
