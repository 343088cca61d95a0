/*
 * Supplies gallery cells for an array of artists, each showing a name and a picture. The picture
 * comes from the avatar URL through the image loader when one exists; otherwise the remote loader
 * looks it up by display name. The featured flag picks between a large and a small cell layout
 * when a cell is first inflated.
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

public class ArtistGalleryAdapter extends BaseAdapter {
    
    private Artist[] mArtists;
    /**
     * Read only in newView, so it affects cells created afterwards; recycled cells keep the layout
     * they were inflated with. Set it before the first cells are built.
     */
    private boolean mIsFeatured;
    private final Context mContext;
    private final ImageLoader mImageLoader;
    private RemoteImageLoader mRemoteLoader;
    
    public ArtistGalleryAdapter(Context context, ImageLoader loader, RemoteImageLoader remoteLoader) {
        mIsFeatured = false;
        mContext = context;
        mImageLoader = loader;
        mRemoteLoader = remoteLoader;
    }
    
    public void setArtists(Artist[] artists) {
        // Replaces the whole array by reference; the gallery needs a change notice to show it.
        mArtists = artists;
    }
    
    public void setFeaturedGallery(boolean isFeatured) {
        mIsFeatured = isFeatured;
    }
    
    @Override
    public int getCount() {
        // No array yet counts as zero cells.
        return mArtists == null ? 0 : mArtists.length;
    }

    @Override
    public Artist getItem(int position) {
        // Positions at or past the end give null instead of an exception.
        return mArtists.length <= position ? null : mArtists[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = newView(parent);
        }
        
        Artist artist = mArtists[position];
        ViewHolder holder = (ViewHolder)convertView.getTag();
        holder.nameView.setText(artist.getDisplayName());
        if (artist.getAvatarUrl() != null) {
            mImageLoader.loadImage(holder.avatarView, artist.getAvatarUrl());
        } else {
            mRemoteLoader.loadImage(holder.avatarView, artist.getDisplayName(), 1);
        }
        
        return convertView;
    }
    
    private View newView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Typeface tfRoboto = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Medium.ttf");
        
        View view;
        // Featured galleries use gallery_item_artist and all others the small variant. Both
        // layouts must hold gallery_name_view and gallery_avatar_view for the lookups below.
        if (mIsFeatured) {
            view = inflater.inflate(R.layout.gallery_item_artist, parent, false);
        } else {
            view = inflater.inflate(R.layout.gallery_item_artist_small, parent, false);
        }
        
        ViewHolder holder = new ViewHolder();
        holder.nameView = (TextView)view.findViewById(R.id.gallery_name_view);
        holder.nameView.setTypeface(tfRoboto);
        holder.avatarView = (ImageView)view.findViewById(R.id.gallery_avatar_view);
        
        view.setTag(holder);
        
        return view;
    }
    
    static class ViewHolder {
        TextView nameView;
        TextView upcomingView;
        ImageView avatarView;
    }

}
