/*
 * Backs a list of concert events with one row layout, whose child views are cached in a ViewHolder
 * kept on each row's tag. Events arrive through setEvents or addEvent, which both skip events
 * equal to one already held, so the list keeps first-seen order without duplicates. getView fills
 * each row according to mListType. Types 1 and 3 show a performer avatar and the short date, while
 * type 2 hides the avatar and shows the venue, the city and a month/day block. Types 1 and 3 call
 * mLoader and mRemoteLoader, so the two loader setters must be called before those rows are drawn.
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
import fm.gigbeat.android.songkick.Artist;
import fm.gigbeat.android.songkick.Event;
import fm.gigbeat.android.songkick.Venue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class EventAdapter extends BaseAdapter {

    private static final int ITEM_VIEW_TYPE_HEADER = 0;
    private static final int ITEM_VIEW_TYPE_EVENT = 1;

    /**
     * Selects how getView fills a row. Type 1 puts the headliner on line one and up to two support
     * acts on line two. Type 3 puts performers on line one and the venue on line two. Type 2 puts
     * the venue first, then performers and the city. Any other value fills only the dates.
     */
    private int mListType;
    private Context mContext;
    /**
     * Kept in insertion order. contains uses Event.equals and scans the whole list on every add.
     */
    private List<Event> mEvents = new ArrayList<Event>();
    private ImageLoader mLoader;
    private RemoteImageLoader mRemoteLoader;

    public EventAdapter(Context context) {
        mContext = context;
    }

    public void setListType(int listType) {
        mListType = listType;
    }

    public void setImageLoader(ImageLoader loader) {
        mLoader = loader;
    }

    public void setRemoteImageLoader(RemoteImageLoader remoteLoader) {
        mRemoteLoader = remoteLoader;
    }

    /**
     * Merges rather than replaces: events already held stay, new ones go to the end, and the list
     * refreshes once.
     */
    public void setEvents(Event[] events) {
        for (Event event : events) {
            if (!mEvents.contains(event)) {
                mEvents.add(event);
            }
        }
        notifyDataSetChanged();
        notifyDataSetInvalidated();
    }

    /**
     * Does not notify, so callers such as EndlessEventAdapter refresh once after a whole batch.
     */
    public void addEvent(Event event) {
        if (!mEvents.contains(event)) {
            mEvents.add(event);
        }
    }

    @Override
    public int getCount() {
        return mEvents.size();
    }

    @Override
    public Event getItem(int position) {
        return mEvents.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an item's id changes if events are inserted before it.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return ITEM_VIEW_TYPE_EVENT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already carries its holder from newView, so only new rows are inflated.
        if (convertView == null) {
            convertView = newView(parent);
        }

        ViewHolder holder = (ViewHolder)convertView.getTag();
        // A position equal to the event count has no event, so that row is returned without being
        // filled.
        if (mEvents.size() != position) {
            Event event = mEvents.get(position);
            if (mListType == 1) {
                // We need an artist avatar.
                holder.thumbnailView.setVisibility(View.VISIBLE);
                holder.dateView.setVisibility(View.VISIBLE);
                holder.artistDateView.setVisibility(View.GONE);

                // Get the first (billed) artist's name and image.
                if (event.getPerformers().length > 0) {
                    Artist artist = event.getPerformers()[0];
                    holder.lineOneView.setText(artist.getDisplayName());
                    // An artist with an avatar URL loads straight from it; otherwise the remote
                    // loader is asked by the artist's display name.
                    if (artist.getAvatarUrl() != null) {
                        mLoader.loadImage(holder.thumbnailView,
                                artist.getAvatarUrl());
                    } else {
                        mRemoteLoader.loadImage(holder.thumbnailView,
                                artist.getDisplayName(), 0);
                    }

                    // Now some others.
                    StringBuilder builder = new StringBuilder();
                    // Example: performers [A, B, C, D] give line one "A" and line two "B, C", and
                    // D is not shown. [A] alone leaves line two empty.
                    if (event.getPerformers().length > 1) {
                        builder.append(event.getPerformers()[1].getDisplayName());
                    }
                    if (event.getPerformers().length > 2) {
                        if (builder.length() != 0) builder.append(", ");
                        builder.append(event.getPerformers()[2]
                                .getDisplayName());
                    }
                    holder.lineTwoView.setText(builder.toString());
                } else {
                    // An event without performers shows the placeholder and its own name.
                    mLoader.loadImage(holder.thumbnailView, null);
                    holder.lineOneView.setText(event.getDisplayName());
                    holder.lineTwoView.setText("");
                }
            } if (mListType == 3) {
                // We need an artist avatar.
                holder.thumbnailView.setVisibility(View.VISIBLE);
                holder.dateView.setVisibility(View.VISIBLE);
                holder.artistDateView.setVisibility(View.GONE);

                // Get the location.
                Venue venue = event.getVenue();
                // A venue named "unknown venue", in any letter case, is replaced by the event's
                // own name.
                if (!venue.getDisplayName().equalsIgnoreCase("unknown venue")) {
                    holder.lineTwoView.setText(venue.getDisplayName());
                } else {
                    holder.lineTwoView.setText(event.getDisplayName());
                }
                
                // Now the artist name.
                StringBuilder builder = new StringBuilder();
                // A single performer is shown alone with their avatar. Otherwise up to the first
                // three names are joined, e.g. [A, B, C, D] shows "A, B, C" with A's avatar.
                if (event.getPerformers().length == 1) {
                    holder.lineOneView.setText(event.getPerformers()[0]
                            .getDisplayName());
                    if (event.getPerformers()[0].getAvatarUrl() != null) {
                        mLoader.loadImage(holder.thumbnailView, event
                                .getPerformers()[0].getAvatarUrl());
                    } else {
                        mRemoteLoader.loadImage(holder.thumbnailView,
                                event.getPerformers()[0].getDisplayName(), 0);
                    }
                } else {
                    if (event.getPerformers().length > 0) {
                        if (event.getPerformers()[0].getAvatarUrl() != null) {
                            mLoader.loadImage(holder.thumbnailView, event
                                    .getPerformers()[0].getAvatarUrl());
                        } else {
                            mRemoteLoader.loadImage(holder.thumbnailView,
                                    event.getPerformers()[0].getDisplayName(),
                                    0);
                        }
                        builder.append(event.getPerformers()[0]
                                .getDisplayName());
                    } else {
                        mLoader.loadImage(holder.thumbnailView, null);
                    }
                    if (event.getPerformers().length > 1) {
                        if (builder.length() != 0) builder.append(", ");
                        builder.append(event.getPerformers()[1]
                                .getDisplayName());
                    }
                    if (event.getPerformers().length > 2) {
                        if (builder.length() != 0) builder.append(", ");
                        builder.append(event.getPerformers()[2]
                                .getDisplayName());
                    }
                    // With no performers the row shows the placeholder and the event's own name.
                    if (builder.length() > 0) {
                        holder.lineOneView.setText(builder.toString());
                    } else {
                        holder.lineOneView.setText(event.getDisplayName());
                    }
                }
            }
            // Type 2 rows reuse the same layout. INVISIBLE keeps the thumbnail's space, while GONE
            // on dateView frees its space for the month/day block.
            if (mListType == 2) {
                // No avatar here; show the artist date block instead.
                holder.thumbnailView.setVisibility(View.INVISIBLE);
                holder.dateView.setVisibility(View.GONE);
                holder.artistDateView.setVisibility(View.VISIBLE);

                // Get the location.
                Venue venue = event.getVenue();
                if (!venue.getDisplayName().equalsIgnoreCase("unknown venue")) {
                    holder.lineOneView.setText(venue.getDisplayName());
                } else {
                    holder.lineOneView.setText(event.getDisplayName());
                }
                
                // Now the artist name.
                StringBuilder builder = new StringBuilder();
                // Line two gets one name alone, or up to three names joined by commas. With no
                // performers it is cleared, so a recycled row shows no old names.
                if (event.getPerformers().length == 1) {
                    holder.lineTwoView.setText(event.getPerformers()[0]
                            .getDisplayName());
                } else {
                    if (event.getPerformers().length > 0) {
                        builder.append(event.getPerformers()[0]
                                .getDisplayName());
                    }
                    if (event.getPerformers().length > 1) {
                        if (builder.length() != 0) builder.append(", ");
                        builder.append(event.getPerformers()[1]
                                .getDisplayName());
                    }
                    if (event.getPerformers().length > 2) {
                        if (builder.length() != 0) builder.append(", ");
                        builder.append(event.getPerformers()[2]
                                .getDisplayName());
                    }
                    if (builder.length() > 0) {
                        holder.lineTwoView.setText(builder.toString());
                    } else {
                        holder.lineTwoView.setText("");
                    }
                }
                
                // Only type 2 rows fill line three, and they fill it with the venue's city.
                holder.lineThreeView.setText(venue.getCity());
            }

            // All three date views are filled for every list type, whichever are visible. E.g. 5
            // March gives "Mar 05", "Mar" and "05" in an English default locale.
            SimpleDateFormat df = new SimpleDateFormat("MMM dd");
            holder.dateView.setText(df.format(event.getDate()));
            SimpleDateFormat mf = new SimpleDateFormat("MMM");
            holder.monthView.setText(mf.format(event.getDate()));
            SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
            holder.dayView.setText(dayFormat.format(event.getDate()));
        }

        return convertView;
    }

    /**
     * Inflates the row without attaching it to parent, as AdapterView rows require. Both Roboto
     * typefaces are loaded from assets again for each new row.
     */
    public View newView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.list_item_venue_event, parent,
                false);

        Typeface tfRoboto = Typeface.createFromAsset(mContext.getAssets(),
                "fonts/Roboto-Medium.ttf");
        Typeface tfRobotoLight = Typeface.createFromAsset(mContext.getAssets(),
                "fonts/Roboto-Light.ttf");

        ViewHolder holder = new ViewHolder();
        holder.thumbnailView = (ImageView) view.findViewById(R.id.thumbnail_view);
        holder.dateView = (TextView) view.findViewById(R.id.event_date_view);
        holder.dateView.setTypeface(tfRoboto);
        // Held as a plain View because getView only shows or hides it and never sets its text.
        holder.artistDateView = view.findViewById(R.id.artist_event_date_view);
        holder.monthView = (TextView) view.findViewById(R.id.event_month_view);
        holder.dayView = (TextView) view.findViewById(R.id.event_day_view);
        holder.monthView.setTypeface(tfRoboto);
        holder.dayView.setTypeface(tfRobotoLight);
        holder.lineOneView = (TextView) view.findViewById(R.id.line_one_view);
        holder.lineOneView.setTypeface(tfRoboto);
        holder.lineTwoView = (TextView) view.findViewById(R.id.line_two_view);
        holder.lineThreeView = (TextView) view.findViewById(R.id.line_three_view);
        // Stored as the tag so getView can get the holder back when the row is recycled.
        view.setTag(holder);
        
        return view;
    }

    /**
     * Caches a row's child views so findViewById runs only once per inflated row.
     */
    static class ViewHolder {
        TextView lineOneView;
        TextView lineTwoView;
        TextView lineThreeView;
        ImageView thumbnailView;
        TextView dateView;
        View artistDateView;
        TextView monthView;
        TextView dayView;
    }

}
