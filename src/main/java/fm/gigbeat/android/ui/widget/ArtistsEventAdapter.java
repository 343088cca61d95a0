/*
 * Binds event cursor rows to list items. newView caches four text views in a ViewHolder tag, and
 * bindView fills them with the city, the venue or event name, a comma-separated performer list
 * parsed from JSON, and a short date. parseDate turns yyyy-MM-dd text into epoch milliseconds and
 * returns -1 when parsing fails.
 */
package fm.gigbeat.android.ui.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import fm.gigbeat.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

public class ArtistsEventAdapter extends ResourceCursorAdapter {
	public ArtistsEventAdapter(Context context, Cursor c) {
		// The final false turns off automatic requery of the cursor.
		super(context, R.layout.list_item_event, c, false);
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder viewHolder = (ViewHolder)view.getTag();
		
		viewHolder.locationView.setText(cursor.getString(cursor.getColumnIndex("city")));
		
		String venueName = cursor.getString(cursor.getColumnIndex("venue_name"));
		// The placeholder "Unknown venue", matched case-insensitively, is replaced by the row's
		// name column.
		if (!venueName.equalsIgnoreCase("Unknown venue"))
			viewHolder.venueView.setText(venueName);
		else
			viewHolder.venueView.setText(cursor.getString(cursor.getColumnIndex("name")));
		
		try {
			// The performers column holds a JSON array of objects, each read for its displayName.
			JSONArray performers = new JSONArray(cursor.getString(cursor.getColumnIndex("performers")));

			StringBuilder performerName = new StringBuilder();

			// isFirst puts the separator before every name except the first, so three names give
			// "A, B, C".
			boolean isFirst = true;
			for (int i = 0; i < performers.length(); i++) {
				if (isFirst) {
					isFirst = false;
				} else {
					performerName.append(", ");
				}
				performerName.append(performers.getJSONObject(i).getString("displayName"));

				// The loop stops after index 4, so at most five names appear and any sixth is left
				// out.
				if (i == 4)
					break;
			}

			viewHolder.performersView.setText(performerName.toString());
		} catch (JSONException e) {
			// On malformed JSON the performers view text is left unchanged.
			Log.e("Gigbeat", "Error getting performers: " + e.toString());
		}
		
		long eventDate = cursor.getLong(cursor.getColumnIndex("event_date"));
		// event_date is read as milliseconds and shown as an abbreviated month and two-digit day,
		// without a year.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd");
		
		Date date = new Date(eventDate);
		viewHolder.dateView.setText(dateFormat.format(date));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = super.newView(context, cursor, parent);
		ViewHolder viewHolder = new ViewHolder();
		
		// Only the venue view gets this font, loaded from assets for each new row view.
		Typeface tfGigbeat = Typeface.createFromAsset(context.getAssets(), "fonts/gigbeat.ttf");

		viewHolder.venueView = (TextView)view.findViewById(R.id.event_text_one);
		viewHolder.venueView.setTypeface(tfGigbeat);
		viewHolder.performersView = (TextView)view.findViewById(R.id.event_text_two);
		viewHolder.locationView = (TextView)view.findViewById(R.id.event_text_three);
		viewHolder.dateView = (TextView)view.findViewById(R.id.event_date_view);
		
		view.setTag(viewHolder);
		
		return view;
	}
	
	private long parseDate(String dateStr) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// The value stays at -1 when parsing throws.
		long dateTime = -1;

		try {
			Date date = dateFormat.parse(dateStr);
			dateTime = date.getTime();
		} catch (ParseException e) {}

		return dateTime;
	}
	
	static class ViewHolder {
		TextView venueView;
		TextView performersView;
		TextView locationView;
		TextView dateView;
	}
}
