/*
 * Binds a cursor of gigs into the same row layout as the search list: the name in the custom
 * gigbeat font, an optional venue name, the city and the date. Rows are inflated once with a
 * ViewHolder tag and rebound from the name, city, venue_name and event_date columns.
 */
package fm.gigbeat.android.ui.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import fm.gigbeat.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GigsListAdapter extends ResourceCursorAdapter {

    public GigsListAdapter(Context context, Cursor cursor) {
        // Automatic requery is off, so the cursor is changed from outside.
        super(context, R.layout.list_item_event, cursor, false);
    }

    public void bindView(View view, Context context, Cursor cursor) {

        ViewHolder holder = (ViewHolder) view.getTag();

        holder.nameView.setText(cursor.getString(cursor.getColumnIndex("name")));

        holder.locationView.setText(cursor.getString(cursor.getColumnIndex("city")));

        String venueName = cursor.getString(cursor.getColumnIndex("venue_name"));
        // The "Unknown venue" placeholder, in any letter case, hides the venue line instead of
        // showing it.
        if (!venueName.equalsIgnoreCase("Unknown venue")) {
            holder.venueNameView.setText(venueName);
            holder.venueNameView.setVisibility(View.VISIBLE);
        } else {
            holder.venueNameView.setVisibility(View.GONE);
        }


        // Stored as epoch millis; a value on 4 May shows "May 04" in the default locale and time
        // zone.
        long date = cursor.getLong(cursor.getColumnIndex("event_date"));

        SimpleDateFormat format = new SimpleDateFormat("MMM dd");
        Date eventDate = new Date(date);
        holder.dateView.setText(format.format(eventDate));
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        ViewHolder holder = new ViewHolder();
        View view = super.newView(context, cursor, parent);
        Typeface tfGigbeat = Typeface.createFromAsset(context.getAssets(), "fonts/gigbeat.ttf");

        holder.nameView = (TextView) view.findViewById(R.id.event_text_one);
        holder.nameView.setTypeface(tfGigbeat);

        holder.venueNameView = (TextView) view.findViewById(R.id.event_text_two);
        holder.locationView = (TextView) view.findViewById(R.id.event_text_three);
        holder.dateView = (TextView) view.findViewById(R.id.event_date_view);

        view.setTag(holder);
        return view;
    }

    /**
     * Turns "yyyy-MM-dd" into epoch millis at local midnight, or -1 when the text doesn't parse.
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
