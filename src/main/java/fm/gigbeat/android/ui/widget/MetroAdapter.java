/*
 * Shows one row per metro with its city, its country and a star that reflects whether its id is in
 * the favourites list. The star's click listener flips membership in that same list and updates
 * the icon at once. It then starts MetroEventListActivity.StarAsyncTask with the new state and the
 * cursor listener, so the stored favourite changes off the UI thread. Because setFavorites keeps
 * the caller's list, the caller sees every toggle.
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
import fm.gigbeat.android.songkick.Metro;
import fm.gigbeat.android.ui.MetroEventListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Metro areas from a location search, each with a star that adds it to or removes it from the
 * favourite cities; the listener is told afterwards so favourites can be reloaded.
 */
public class MetroAdapter extends BaseAdapter {

    private Context mContext;
    private List<Metro> mMetros = new ArrayList<Metro>();
    private List<String> mFavorites = new ArrayList<String>();
    private CursorListener mListener;

    public MetroAdapter(Context context) {
        mContext = context;
    }

    /**
     * A metro already listed (Metro.equals, by id) is skipped: when a page fails, the endless
     * adapter hands the last page again.
     */
    public void addMetro(Metro metro) {
        // Nothing is notified here, so the list shows the new metro only on the next
        // notifyDataSetChanged.
        if (!mMetros.contains(metro)) {
            mMetros.add(metro);
        }
    }

    /**
     * Metro ids of the favourite cities; the list is kept, not copied.
     */
    public void setFavorites(ArrayList<String> favorites) {
        mFavorites = favorites;
    }

    public void setCursorListener(CursorListener listener) {
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mMetros.size();
    }

    @Override
    public Metro getItem(int position) {
        return mMetros.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay with a metro when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_location, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.cityView = (TextView)convertView.findViewById(R.id.location_city_view);
            holder.countryView = (TextView)convertView.findViewById(R.id.location_country_view);
            holder.starView = (ImageView)convertView.findViewById(R.id.location_indicator);
            // One listener serves every star and finds its metro through the view tag set on each
            // bind below.
            holder.starView.setOnClickListener(mStarListener);
            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder)convertView.getTag();
        Metro metro = mMetros.get(position);
        holder.cityView.setText(metro.getDisplayName());
        holder.countryView.setText(metro.getCountry());
        // Setting the tag again on every bind makes a recycled row's star toggle the metro it now
        // shows, not the one it was inflated for.
        holder.starView.setTag(metro);
        holder.starView.setImageResource(mFavorites.contains(metro.getMetroId())
                ? R.drawable.ic_list_star_active_dark : R.drawable.ic_list_star_inactive_dark);

        return convertView;
    }

    /**
     * As a field initializer it is built with the adapter, so it exists before getView first runs
     * even though it is declared after it.
     */
    private final View.OnClickListener mStarListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Metro metro = (Metro)v.getTag();
            // A click flips the current state: an id in the list is removed, and one not in it is
            // added.
            boolean favorite = !mFavorites.contains(metro.getMetroId());
            if (favorite) {
                mFavorites.add(metro.getMetroId());
            } else {
                mFavorites.remove(metro.getMetroId());
            }
            ((ImageView)v).setImageResource(favorite
                    ? R.drawable.ic_list_star_active_dark : R.drawable.ic_list_star_inactive_dark);

            // The icon has already changed; the task receives the new state, the metro and the
            // listener to apply it.
            new MetroEventListActivity.StarAsyncTask(mContext, metro, mListener).execute(favorite);
        }
    };

    static class ViewHolder {
        TextView cityView;
        TextView countryView;
        ImageView starView;
    }

}
