/*
 * Fills grid cells from a cursor of artist rows, building an Artist from each row to show its
 * photo, name, tour status and an in-area label. Both image loaders are set after construction,
 * and bindView refuses to run without the main one. The cursor is passed with auto-requery off, so
 * the owner must change or swap cursors itself to show new data.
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

public class ArtistGridAdapter extends ResourceCursorAdapter {
    
    private ImageLoader mImageLoader;
    private RemoteImageLoader mRemoteLoader;
    /**
     * When false, the in-area label stays hidden even for rows marked as in the metro area.
     */
    private boolean mShouldShowInArea;

    public ArtistGridAdapter(Context context, Cursor c) {
        super(context, R.layout.grid_item_artist, c, false);
        mShouldShowInArea = true;
    }
    
    public void setImageLoader(ImageLoader loader) {
        mImageLoader = loader;
    }
    
    public void setRemoteImageLoader(RemoteImageLoader loader) {
        mRemoteLoader = loader;
    }
    
    public void setShowInArea(boolean showInArea) {
        mShouldShowInArea = showInArea;
    }
    
    /**
     * Fails fast with a clear message. The remote loader is not checked, and it is needed only for
     * rows without photo_one.
     */
    private void checkForImageLoader() {
        if (mImageLoader == null) {
            throw new IllegalStateException("ImageLoader cannot be null.");
        }
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        checkForImageLoader();
        
        ViewHolder holder = (ViewHolder)view.getTag();
        // Artist reads its fields from the cursor's current row, which the adapter positions
        // before calling bindView.
        Artist artist = new Artist(cursor);
        // Only a value of exactly 1 marks the artist as in the metro area; any other value is
        // treated as not.
        int inArea = cursor.getInt(cursor.getColumnIndex("in_metro_area"));
        
        holder.artistNameView.setText(artist.getDisplayName());
        // photo_one is preferred; without it the remote loader looks the picture up by display
        // name.
        if (artist.getPhotoOne() != null) {
            mImageLoader.loadImage(holder.profilePhotoView, artist.getPhotoOne());    
        } else {
            mRemoteLoader.loadImage(holder.profilePhotoView, artist.getDisplayName(), 1);
        }
        
        Date now = new Date();
        SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy");
        
        // Set the tour date
        if (artist.getOnTourUntil() != null && artist.getOnTourUntil().getTime() > now.getTime()) {
            holder.onTourView.setText(context.getString(R.string.on_tour_until_label) + ": " + format.format(artist.getOnTourUntil()));
        } else {
            holder.onTourView.setText(R.string.not_currently_on_tour);
        }
        
        if (inArea == 1 && mShouldShowInArea) {
            holder.inAreaView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE, so the label keeps its space and every cell keeps the
            // same height.
            holder.inAreaView.setVisibility(View.INVISIBLE);
        }
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The superclass inflates the grid_item_artist layout given in the constructor; the holder
        // then caches its children for bindView.
        View view = super.newView(context, cursor, parent);
        ViewHolder holder = new ViewHolder();
        
        holder.profilePhotoView = (ImageView)view.findViewById(R.id.grid_artist_image);
        holder.artistNameView = (TextView)view.findViewById(R.id.grid_artist_name);
        holder.onTourView = (TextView)view.findViewById(R.id.grid_on_tour_until);
        holder.inAreaView = (TextView)view.findViewById(R.id.grid_in_area);
        
        Typeface tfRoboto = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
        holder.artistNameView.setTypeface(tfRoboto);
        holder.onTourView.setTypeface(tfRoboto);
        holder.inAreaView.setTypeface(tfRoboto);
        
        // Centre-crop fills the cell and trims the photo rather than leaving empty bands.
        holder.profilePhotoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        
        view.setTag(holder);
        return view;
    }

    static class ViewHolder {
        ImageView profilePhotoView;
        TextView artistNameView;
        TextView onTourView;
        TextView inAreaView;
    }
}
