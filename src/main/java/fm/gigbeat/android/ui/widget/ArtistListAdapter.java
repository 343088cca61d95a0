/*
 * Binds rows of an artist cursor to list items. newView inflates the layout given to the
 * superclass and caches its child views in a ViewHolder tag, and bindView reads one cursor row
 * into them. The thumbnail comes from mImageLoader when the artist has an avatar URL and from
 * mRemoteLoader otherwise, so both loaders must be set before rows bind. Tour status, an in-area
 * badge and a per-position selection flag stored by setSelected complete each row.
 */
package fm.gigbeat.android.ui.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.songkick.Artist;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class ArtistListAdapter extends ResourceCursorAdapter {
    private ImageLoader mImageLoader;
    private RemoteImageLoader mRemoteLoader;
    /**
     * When false, the in-area badge stays hidden even for artists flagged as being in the metro
     * area.
     */
    private boolean shouldShowInArea = true;
    /**
     * Maps position to a selected flag; bindView shows it on the row's indicator.
     */
    private HashMap<Integer, Boolean> mSelectedStates;
    
    public ArtistListAdapter(Context context, Cursor c) {
        // The final false turns off automatic requery, so the cursor is not reloaded when its
        // content changes.
        super(context, R.layout.list_item_artist, c, false);
        mSelectedStates = new HashMap<Integer, Boolean>();
    }
    
    public void setImageLoader(ImageLoader imageLoader) {
        mImageLoader = imageLoader;
    }
        
    /**
     * Both branches end with the flag stored under the position, replacing any earlier value. Keys
     * are cursor positions, so a flag belongs to a position rather than to an artist.
     */
    public void setSelected(int position, boolean value) {
        if (mSelectedStates.containsKey(position)) {
            mSelectedStates.remove(Integer.valueOf(position));
            mSelectedStates.put(position, value);
        } else {
            mSelectedStates.put(position, value);
        }
        // Notifies the list after every change so rows already on screen are rebound with the new
        // state.
        notifyDataSetChanged();
        notifyDataSetInvalidated();
    }
    
    public void setRemoteImageLoader(RemoteImageLoader remoteLoader) {
        mRemoteLoader = remoteLoader;
    }
    
    public void setShouldShowInArea(boolean shouldShow) {
        shouldShowInArea = shouldShow;
    }
    
    public int getItemPosition(Artist artist) {
        return 0;
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder)view.getTag();        
                
        // The Artist built from the current row is used only for its avatar URL and display name.
        Artist artist = new Artist(cursor);
        
        if (artist.getAvatarUrl() != null) {
            mImageLoader.loadImage(viewHolder.thumbnailView, artist.getAvatarUrl());
        } else {
            mRemoteLoader.loadImage(viewHolder.thumbnailView, artist.getDisplayName(), 0);
        }
        
        viewHolder.artistView.setText(cursor.getString(cursor.getColumnIndex("name")));
        // on_tour_until is read as milliseconds and compared with the current time, so 0 or any
        // past value gives the not-on-tour label.
        long onTourUntil = cursor.getLong(cursor.getColumnIndex("on_tour_until"));
        long now = new Date().getTime();
        if (onTourUntil > 0 && onTourUntil > now) { 
            // The pattern gives an abbreviated month, a two-digit day and the year, in the
            // device's default locale and time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy");
            Date tourDate = new Date(cursor.getLong(cursor.getColumnIndex("on_tour_until")));
            viewHolder.onTourView.setText(context.getString(R.string.on_tour_until_label) + ": " + formatter.format(tourDate));
        } else {
            viewHolder.onTourView.setText(context.getString(R.string.not_currently_on_tour));
        }
        
        // The badge shows only when the column equals 1 and shouldShowInArea is true; the else
        // branch clears a badge left on a recycled row.
        if (cursor.getInt(cursor.getColumnIndex("in_metro_area")) == 1 && shouldShowInArea) {
            viewHolder.inAreaView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.inAreaView.setVisibility(View.GONE);
        }
        
        // Shows the selection stored for this position on the indicator; both branches matter for
        // recycled rows.
        if (Boolean.TRUE.equals(mSelectedStates.get(cursor.getPosition()))) {
            viewHolder.indicatorView.setSelected(true);
        } else {
            viewHolder.indicatorView.setSelected(false);
        }
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final ViewHolder viewHolder = new ViewHolder();
        View view = super.newView(context, cursor, parent);
        // The font is loaded from assets each time a new row view is created.
        Typeface tfRobotoMed = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
        
        viewHolder.thumbnailView = (ImageView)view.findViewById(R.id.artist_thumbnail);
        viewHolder.artistView = (TextView)view.findViewById(R.id.artist_name_view);
        viewHolder.onTourView = (TextView)view.findViewById(R.id.artist_tour_until);
        viewHolder.inAreaView = (TextView)view.findViewById(R.id.artist_in_area);
        viewHolder.artistView.setTypeface(tfRobotoMed);
        viewHolder.onTourView.setTypeface(tfRobotoMed);
        // indicatorView is a plain View whose selected state bindView toggles.
        viewHolder.indicatorView = view.findViewById(R.id.artist_selected_indicator);
        
        view.setTag(viewHolder);
                
        return view;
    }
    
    static class ViewHolder {
        ImageView thumbnailView;
        TextView artistView;
        TextView onTourView;
        TextView inAreaView;
        View indicatorView;
    }
}
