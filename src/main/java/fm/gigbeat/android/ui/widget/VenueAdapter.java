/*
 * Lists venues, without duplicates by venue id, and draws each row's star from the favourite ids
 * in mFavorites. getView tags the star with its Venue. The shared mStarListener reads that tag
 * back on a tap, flips the id in mFavorites, redraws the star at once, and starts
 * VenueEventListActivity.StarAsyncTask with the new state and the listener. setFavorites should
 * come before rows are drawn, because until then mFavorites is an empty list and every star shows
 * as inactive.
 */
package fm.gigbeat.android.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.songkick.Venue;
import fm.gigbeat.android.ui.VenueEventListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Venues near a metro area, each with a star that adds it to or removes it from the favourite
 * venues; the listener is told afterwards so favourites can be reloaded. A venue added twice is
 * listed once.
 */
public class VenueAdapter extends BaseAdapter {

    private Context mContext;
    private List<Venue> mVenues = new ArrayList<Venue>();
    /**
     * Runs parallel to mVenues: it holds the ids seen so far and is used only to reject duplicates
     * in addVenue.
     */
    private List<String> mVenueIds = new ArrayList<String>();
    /**
     * Star taps add and remove ids here, so after setFavorites they change the caller's list as
     * well.
     */
    private List<String> mFavorites = new ArrayList<String>();
    private CursorListener mListener;

    public VenueAdapter(Context context) {
        mContext = context;
    }

    /**
     * Venues come from the events of a calendar page, so the same venue arrives once per event.
     */
    public void addVenue(Venue venue) {
        if (!mVenueIds.contains(venue.getVenueId())) {
            mVenueIds.add(venue.getVenueId());
            mVenues.add(venue);
        }
    }

    /**
     * Venue ids of the favourite venues; the list is kept, not copied.
     */
    public void setFavorites(ArrayList<String> favorites) {
        mFavorites = favorites;
    }

    public void setCursorListener(CursorListener listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mVenues.size();
    }

    @Override
    public Venue getItem(int position) {
        return mVenues.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_venue, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.nameView = (TextView)convertView.findViewById(R.id.venue_name_view);
            holder.cityView = (TextView)convertView.findViewById(R.id.venue_city_view);
            holder.starView = (ImageView)convertView.findViewById(R.id.fav_indicator_view);
            // Set once per inflated row; a recycled row keeps this listener and only its tag
            // changes.
            holder.starView.setOnClickListener(mStarListener);
            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder)convertView.getTag();
        Venue venue = mVenues.get(position);
        holder.nameView.setText(venue.getDisplayName());
        holder.cityView.setText(venue.getCity());
        // Must be refreshed on every bind, or a recycled row would star the venue it showed
        // before.
        holder.starView.setTag(venue);
        holder.starView.setImageResource(mFavorites.contains(venue.getVenueId())
                ? R.drawable.ic_list_star_active_dark : R.drawable.ic_list_star_inactive_dark);

        return convertView;
    }

    private final View.OnClickListener mStarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Venue venue = (Venue)v.getTag();
            boolean favorite = !mFavorites.contains(venue.getVenueId());
            if (favorite) {
                mFavorites.add(venue.getVenueId());
            } else {
                mFavorites.remove(venue.getVenueId());
            }
            ((ImageView)v).setImageResource(favorite
                    ? R.drawable.ic_list_star_active_dark : R.drawable.ic_list_star_inactive_dark);

            // mFavorites and the icon change before the task starts, so the star shows the new
            // state while the save is still pending.
            new VenueEventListActivity.StarAsyncTask(mContext, venue, mListener).execute(favorite);
        }
    };

    static class ViewHolder {
        TextView nameView;
        TextView cityView;
        ImageView starView;
    }

}
