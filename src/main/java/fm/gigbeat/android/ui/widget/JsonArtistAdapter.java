package fm.gigbeat.android.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fm.gigbeat.android.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists artists given as JSON objects {name, id}, from the music library or from one of the
 * user's services, marking those already stored.
 */
public class JsonArtistAdapter extends BaseAdapter {

    public interface Listener {
        void onCountChanged(int count);
    }

    private Context mContext;
    /**
     * This field is never null, since setArtists replaces a null argument with an empty array.
     */
    private JSONArray mArtists = new JSONArray();
    private ArrayList<String> mFavorites = new ArrayList<String>();
    private RemoteImageLoader mRemoteImageLoader;
    private Listener mListener;

    public JsonArtistAdapter(Context context) {
        mContext = context;
    }

    /**
     * A null array lists nothing.
     */
    public void setArtists(JSONArray artists) {
        // The given array is kept by reference, and only the listener is told here.
        mArtists = artists != null ? artists : new JSONArray();
        notifyCountChanged();
    }

    /**
     * Appends a page of artists, as the paging adapters fetch them.
     */
    public void addArtists(JSONArray artists) {
        // artists must not be null.
        for (int i = 0; i < artists.length(); i++) {
            mArtists.put(artists.opt(i));
        }
        notifyCountChanged();
        notifyDataSetChanged();
    }

    /**
     * The rows load their pictures through the remote loader only, so this one is not kept.
     */
    public void setImageLoader(ImageLoader loader) {
    }

    public void setRemoteImageLoader(RemoteImageLoader loader) {
        mRemoteImageLoader = loader;
    }

    /**
     * Lower-case names of the artists already stored.
     */
    public void setFavorites(ArrayList<String> favorites) {
        mFavorites = favorites;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * One of the ArtistSelectionFragment.SERVICE_ codes the list came from. The rows look the same
     * for every service, so it is not kept.
     */
    public void setService(int service) {
    }

    private void notifyCountChanged() {
        if (mListener != null) {
            // The listener gets the total row count after every set or add.
            mListener.onCountChanged(mArtists.length());
        }
    }

    @Override
    public int getCount() {
        return mArtists.length();
    }

    @Override
    public JSONObject getItem(int position) {
        // This returns null when the entry at position is not a JSON object.
        return mArtists.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_artist_import, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.nameView = (TextView)convertView.findViewById(R.id.artist_name_view);
            holder.thumbnailView = (ImageView)convertView.findViewById(R.id.artist_thumbnail);
            holder.selectedView = convertView.findViewById(R.id.artist_selected_indicator);
            // The holder rides on the row's tag, so recycled rows skip the findViewById calls.
            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder)convertView.getTag();
        // optString gives "" when the name is missing.
        String name = getItem(position).optString("name");
        holder.nameView.setText(name);
        // Favourites match by the name lower-cased with the default locale, so setFavorites must
        // pass lower-case names.
        holder.selectedView.setVisibility(mFavorites.contains(name.toLowerCase()) ? View.VISIBLE : View.GONE);

        // Rows have no image URL; without a remote loader (the Songkick list) they show none.
        if (mRemoteImageLoader != null) {
            // Row thumbnails pass index 0 to the remote loader, unlike the 1 and 2 that
            // CarouselTab passes.
            mRemoteImageLoader.loadImage(holder.thumbnailView, name, 0);
        }

        return convertView;
    }

    static class ViewHolder {
        TextView nameView;
        ImageView thumbnailView;
        View selectedView;
    }

}
