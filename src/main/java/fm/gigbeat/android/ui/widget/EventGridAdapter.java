/*
 * Feeds a grid with Event objects held in memory, one cell per event showing an artist picture,
 * the headliner, the venue and the event's month and day. Events arrive through addEvent, which
 * drops duplicates. getView reuses recycled cells through a ViewHolder that newView stores as the
 * view tag. It picks between the two image loaders by whether the first performer has an avatar
 * URL, and the caller sets both loaders, which every cell shares.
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
import fm.gigbeat.android.songkick.Event;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class EventGridAdapter extends BaseAdapter {

    /**
     * Insertion order is display order, and position indexes this list directly.
     */
    private List<Event> mEvents;

    private Context mContext;

    private ImageLoader mImageLoader;
    private RemoteImageLoader mRemoteImageLoader;

    public EventGridAdapter(Context context) {

        mContext = context;
        mEvents = new ArrayList<Event>();
    }

    public void setImageLoader(ImageLoader loader) {
        mImageLoader = loader;
    }

    public void setRemoteImageLoader(RemoteImageLoader loader) {
        mRemoteImageLoader = loader;
    }

    /**
     * An event already present by equals is skipped, so repeated adds are harmless. Observers are
     * not notified here, so the caller must call notifyDataSetChanged before the grid shows new
     * events.
     */
    public void addEvent(Event event) {
        if (!mEvents.contains(event)) {
            mEvents.add(event);
        }
    }

    public int getCount() {
        return mEvents.size();
    }

    public Event getItem(int position) {
        return mEvents.get(position);
    }

    /**
     * The position doubles as the id, so ids follow list order rather than the event itself.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Both image loaders must be set before the first bind, or binding throws.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Only fresh cells are inflated; recycled ones already carry the ViewHolder tag set in
            // newView.
            convertView = newView(parent);
        }


        ViewHolder holder = (ViewHolder) convertView.getTag();
        Event event = mEvents.get(position);


        // The first performer with an avatar URL loads directly; without one, the loader is given
        // the display name. With no performers the cell shows the placeholder and the event's own
        // name.
        if (event.getPerformers().length > 0 && event.getPerformers()[0].getAvatarUrl() != null) {
            mImageLoader.loadImage(holder.artistImageView, event.getPerformers()[0].getAvatarUrl());
        } else if (event.getPerformers().length > 0) {
            mRemoteImageLoader.loadImage(holder.artistImageView, event.getPerformers()[0].getDisplayName(), 0);
        } else {
            mImageLoader.loadImage(holder.artistImageView, null);
        }

        if (event.getPerformers().length > 0) {
            holder.headlinerLabelView.setText(
                    event.getPerformers()[0].getDisplayName());
        } else {
            holder.headlinerLabelView.setText(event.getDisplayName());
        }

        // A venue named "unknown venue" in any letter case gives way to its city, so "Unknown
        // Venue" in Leeds shows "Leeds".
        if (!event.getVenue().getDisplayName().equalsIgnoreCase("unknown venue")) {
            holder.venueLabelView.setText(event.getVenue().getDisplayName());
        } else {
            holder.venueLabelView.setText(event.getVenue().getCity());
        }


        // "MMM" gives the abbreviated month name in the default locale and "dd" a zero-padded day,
        // so 5 March shows "Mar" above "05".
        SimpleDateFormat format = new SimpleDateFormat("MMM");

        holder.eventMonthView.setText(format.format(event.getDate()));
        format = new SimpleDateFormat("dd");
        holder.eventDayView.setText(format.format(event.getDate()));

        return convertView;
    }

    public View newView(ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Typefaces are loaded from assets once per inflated cell, not on every bind.
        Typeface tfRoboto = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Medium.ttf");
        Typeface tfRobotoLight = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Light.ttf");

        View view = inflater.inflate(R.layout.grid_item_event, parent, false);

        ViewHolder holder = new ViewHolder();

        holder.artistImageView = (ImageView) view.findViewById(R.id.grid_artist_image);

        holder.eventMonthView = (TextView) view.findViewById(R.id.grid_event_month);
        holder.eventMonthView.setTypeface(tfRoboto);

        holder.eventDayView = (TextView) view.findViewById(R.id.grid_event_day);
        holder.eventDayView.setTypeface(tfRobotoLight);

        holder.headlinerLabelView = (TextView) view.findViewById(R.id.grid_headliner_label);
        holder.headlinerLabelView.setTypeface(tfRoboto);

        holder.venueLabelView = (TextView) view.findViewById(R.id.grid_venue_name);
        holder.venueLabelView.setTypeface(tfRoboto);

        view.setTag(holder);

        return view;
    }

    /**
     * Caches the cell's child views so that binding skips findViewById.
     */
    static class ViewHolder {
        ImageView artistImageView;
        TextView headlinerLabelView;
        TextView venueLabelView;
        TextView eventMonthView;
        TextView eventDayView;
    }
}
