/*
 * Shows an in-memory list of artists with a name, picture, tour status and favourite star, and
 * saves star toggles to the artists content provider off the main thread. Rows are StarredListItem
 * views that are handed this adapter. updateSelected flips the shared favourites id list and the
 * star icon at once, then starts an ArtistFavoriteTask. The task builds a row from the artist, in
 * some cases adding images and a Songkick tour lookup, then inserts, updates or deletes it by
 * songkick_id. On success it sets the star again and, for a new favourite, starts
 * ArtistTourService with the artist id.
 */
package fm.gigbeat.android.ui.widget;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fm.gigbeat.android.R;
import fm.gigbeat.android.jni.NativeKeys;
import fm.gigbeat.android.net.HttpResponseException;
import fm.gigbeat.android.net.HttpUtils;
import fm.gigbeat.android.provider.GigbeatContract;
import fm.gigbeat.android.service.AllArtistSyncService;
import fm.gigbeat.android.service.ArtistTourService;
import fm.gigbeat.android.songkick.Artist;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArtistAdapter extends BaseAdapter implements StarredListAdapter {

    /**
     * Backing list, kept in the order artists were added; positions index straight into it.
     */
    private List<Artist> mArtists;
    /**
     * Ids of favourited artists, checked with contains on each bind and edited in place by
     * updateSelected.
     */
    private List<String> mFavorites;
    private Context mContext;
    /**
     * Used when an artist has an avatar URL; the remote loader below handles the rest by display
     * name. getView calls both without null checks, so both must be set before the first bind.
     */
    private ImageLoader mLoader;
    private RemoteImageLoader mRemoteImageLoader;
    /**
     * When false, getView does not touch the tour line at all, so it keeps whatever text the
     * layout or a recycled row already had.
     */
    private boolean shouldShowTour;
    
    public ArtistAdapter(Context context) {
        mArtists = new ArrayList<Artist>();
        mFavorites = new ArrayList<String>();
        mContext = context;
        shouldShowTour = true;        
    }
    
    /**
     * Skips an artist already present by equals. No change notice is sent here, so a caller must
     * call notifyDataSetChanged for a shown list to refresh.
     */
    public void addArtist(Artist artist) {
        if (!mArtists.contains(artist)) mArtists.add(artist);
    }
    
    public void setImageLoader(ImageLoader loader) {
        mLoader = loader;
    }
    
    public void setRemoteImageLoader(RemoteImageLoader loader) {
        mRemoteImageLoader = loader;
    }
    
    /**
     * Stores the caller's list itself, not a copy. Star toggles add to it and remove from it, so
     * the list must be mutable, and the caller sees those changes.
     */
    public void setFavorites(List<String> favorites) {
        mFavorites = favorites;
    }
    
    public void setShouldShowTour(boolean shouldShow) {
        shouldShowTour = shouldShow;
    }

    @Override
    public int getCount() {
        return mArtists.size();
    }

    @Override
    public Artist getItem(int position) {
        return mArtists.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever the list order or content changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        // New rows come from newView, which sets both the ViewHolder tag and the StarredListItem
        // type that the casts below rely on; a recycled view must come from this adapter for the
        // same reason.
        if (convertView == null) {
            convertView = newView(parent);
        }
        
        ViewHolder holder = (ViewHolder)convertView.getTag();
        
        Artist artist = mArtists.get(position);
        holder.artistNameView.setText(artist.getDisplayName());
        // The Artist is stored on the name view so that updateSelected can recover which artist a
        // tapped row shows.
        holder.artistNameView.setTag(artist);
        if (artist.getAvatarUrl() != null) {
            mLoader.loadImage(holder.thumbnailView, artist.getAvatarUrl());
        } else {
            mRemoteImageLoader.loadImage(holder.thumbnailView, artist.getDisplayName(), 0);
        }
        
        if (shouldShowTour) {
            Date now = new Date();
            
            // Only a tour end strictly later than now counts as on tour; a null or past date shows
            // the not-on-tour text.
            if (artist.getOnTourUntil() != null && artist.getOnTourUntil().getTime() > now.getTime()) {
                // Formats the date with a short month name in the default locale, a two-digit day
                // and a four-digit year.
                SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy");
                holder.onTourView.setText(mContext.getString(R.string.on_tour_until_label) + ": " + format.format(artist.getOnTourUntil()));
            } else {
                holder.onTourView.setText(R.string.not_currently_on_tour);
            }
        }
        
        // Set up the favorite indicator
        if (mFavorites.contains(artist.getId())) {
            // The row's mStarred flag is set together with the icon, so a recycled row never keeps
            // the previous artist's star state.
            holder.favView.setImageResource(R.drawable.ic_list_star_active_dark);
            ((StarredListItem)convertView).mStarred = true;
        } else {
            holder.favView.setImageResource(R.drawable.ic_list_star_inactive_dark);
            StarredListItem item = (StarredListItem)convertView;
            item.mStarred = false;
        }
        
        return convertView;
        
    }

    /**
     * Inflates the row as a StarredListItem and hands it this adapter through bindViewInit before
     * caching its children.
     */
    public View newView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        StarredListItem view = (StarredListItem)inflater.inflate(R.layout.list_item_artists, parent, false);
        view.bindViewInit(this, true);
        
        // Set up the custom fonts for this view
        Typeface tfRobotoMed = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Medium.ttf");
        
        // The holder caches child lookups so getView avoids findViewById on each bind; the font is
        // loaded from assets again for every new row.
        ViewHolder holder = new ViewHolder();
        holder.artistNameView = (TextView)view.findViewById(R.id.artist_name_view);
        holder.artistNameView.setTypeface(tfRobotoMed);
        holder.onTourView = (TextView)view.findViewById(R.id.artist_tour_view);
        holder.onTourView.setTypeface(tfRobotoMed);
        holder.favView = (ImageView)view.findViewById(R.id.fav_indicator_view);
        holder.thumbnailView = (ImageView)view.findViewById(R.id.artist_thumbnail);
        
        view.setTag(holder);
        
        return view; 
    }
    
    /**
     * Child views of one row, stored as that row's tag.
     */
    static class ViewHolder {
        TextView artistNameView;
        TextView onTourView;
        ImageView favView;
        ImageView thumbnailView;
    }

    @Override
    public void updateSelected(StarredListItem item, boolean isSelected) {
        View v = item.findViewById(R.id.artist_name_view);
        ImageView favView = (ImageView)item.findViewById(R.id.fav_indicator_view);
        
        // Reads the Artist that getView stored on the name view, so the row must have been bound
        // at least once.
        Artist artist = (Artist)v.getTag();
    
        Log.d("Gigbeat", "Click favorite star...");
        if (mFavorites.contains(artist.getId())) {
            mFavorites.remove(artist.getId());
            favView.setSelected(false);
            favView.setImageResource(R.drawable.ic_list_star_inactive_dark);
        } else {
            mFavorites.add(artist.getId());
            favView.setSelected(true);
            favView.setImageResource(R.drawable.ic_list_star_active_dark);
        }
        
        ArtistFavoriteTask task = new ArtistFavoriteTask(
            favView,
            artist,
            mContext.getContentResolver()
        );
        
        // Runs doInBackground with isSelected as its only argument, which chooses between saving
        // and deleting.
        task.execute(isSelected);
    }
    
    /**
     * Holds the star view and the resolver weakly, so a pending task does not keep a closed screen
     * alive. Either may be gone when it is needed, and the task then skips that step.
     */
    static class ArtistFavoriteTask extends AsyncTask<Boolean, Void, Boolean> {
        
        private WeakReference<ImageView> mFavViewRef;
        private WeakReference<ContentResolver> mResolverRef;
        private Artist mArtist;
        /**
         * Recorded in doInBackground and read again in onPostExecute to pick the icon and decide
         * whether to start the tour service.
         */
        private boolean mFavorite;
        
        public ArtistFavoriteTask(ImageView favView, Artist artist, ContentResolver resolver) {
            mFavViewRef = new WeakReference<ImageView>(favView);
            mResolverRef = new WeakReference<ContentResolver>(resolver);
            mArtist = artist;
        }

        @Override
        protected Boolean doInBackground(Boolean... args) {
            mFavorite = args[0];
            
            if (mFavorite) {
                ContentValues values = new ContentValues();
                values.put("name", mArtist.getDisplayName());
                values.put("songkick_id", mArtist.getId());
                
                // A non-zero billing index selects the enriched path: images are fetched and, for
                // non-Gigbeat artists, the tour end comes from a Songkick search. With a zero
                // index the artist's own tour date is used further down instead.
                if (mArtist.getBillingIndex() != 0) {
                    // A billing index is set, so look up the artist's onTourUntil status
                    String url = "https://api.songkick.com/api/3.0/search/artists.json";
                    Bundle params = new Bundle();
                    params.putString("query", mArtist.getDisplayName());
                    params.putString("apikey", NativeKeys.getSongkickKey());
                    
                    try {
                        // Get the images for this artist
                        String[] imgs = AllArtistSyncService.getImagesForArtist(mArtist.getDisplayName());
                        
                        // Each of the three image slots is stored only when present, so missing
                        // images leave those columns out of the insert or update.
                        if (imgs[0] != null) {
                            values.put("thumbnail", imgs[0]);
                        }
                        if (imgs[1] != null) {
                            values.put("photo_one", imgs[1]);
                        }
                        if (imgs[2] != null) {
                            values.put("photo_two", imgs[2]);
                        }
                        
                        if (!mArtist.isGigbeat()) {
                            // Searches by display name, which can return several artists; the loop
                            // below keeps only the entry whose id matches this artist.
                            String response = HttpUtils.openUrl(url, 1, params);
                            
                            if (response != null) {
                                JSONObject responseObject = new JSONObject(response);
                                JSONObject results = responseObject.getJSONObject("resultsPage");
                                JSONArray arr = results.getJSONObject("results").getJSONArray("artist");
                                
                                for (int i = 0, length = arr.length(); i < length; i++) {
                                    JSONObject a = arr.getJSONObject(i);
                                    if (a.getString("id").equals(mArtist.getId())) {
                                        String onTourUntil = a.getString("onTourUntil");
                                        // parseDate gives -1 when the text is not a yyyy-MM-dd
                                        // date, and that -1 is stored as it is.
                                        if (onTourUntil != null) values.put("on_tour_until", parseDate(onTourUntil));
                                        break;
                                    }
                                }
                            }
                            
                            values.put("is_gigbeat", 0);
                        } else {
                            values.put("is_gigbeat", 1);
                        }
                    } catch (HttpResponseException e) {
                        Log.e("Gigbeat", "Could not get tour date: " + e.toString());
                    } catch (JSONException e) {
                        Log.e("Gigbeat", "Could not get tour date: " + e.toString());
                    }
                } else {
                    if (mArtist.isGigbeat()) {
                        values.put("is_gigbeat", 1);
                    } else {
                        values.put("is_gigbeat", 0);
                    }
                }
                
                // The in-memory tour date is written only on the zero-index path, so the value
                // from the search is kept otherwise.
                if (mArtist.getOnTourUntil() != null && mArtist.getBillingIndex() == 0) {
                    values.put("on_tour_until", mArtist.getOnTourUntil().getTime());
                }
                // put replaces an earlier value for the same key, so the avatar URL, even a null
                // one, takes the place of any thumbnail from the image lookup.
                values.put("thumbnail", mArtist.getAvatarUrl());
                values.put("sync_account", 1);
                
                // If the resolver has been collected, nothing is written and the task reports
                // false.
                ContentResolver resolver = mResolverRef.get();
                if (resolver != null) {
                    // Check to see if the artist is already in the database
                    Cursor cur = resolver.query(
                            GigbeatContract.Artists.CONTENT_URI, 
                            null, 
                            "songkick_id = ?", 
                            new String[] {mArtist.getId()}, 
                            null
                    );
                    boolean alreadyExists = false;
                    // A row with this id (a recommendation) is updated and its is_recommendation
                    // cleared to 0 instead of inserted, so a second favorite never duplicates.
                    if (cur != null && cur.getCount() > 0) {
                        alreadyExists = true;
                    }
                    
                    if (cur != null) {
                        cur.close();
                    }
                    
                    if (!alreadyExists) {
                        Uri newArtist = resolver.insert(GigbeatContract.Artists.CONTENT_URI, values);
                        if (newArtist != null) return true;
                    } else {
                        values.put("is_recommendation", 0);
                        int rows = resolver.update(GigbeatContract.Artists.CONTENT_URI, values,
                                "songkick_id = ?", new String[] {mArtist.getId()});
                        if (rows > 0) return true;
                    }
                }
            } else {
                // Unfavouriting removes the artist's row outright by songkick_id.
                ContentResolver resolver = mResolverRef.get();
                if (resolver != null) {
                    int rows = resolver.delete(
                        GigbeatContract.Artists.CONTENT_URI, 
                        "songkick_id=?", 
                        new String[] {mArtist.getId()}
                    );
                    
                    if (rows > 0) return true;
                }
            }
            
            return false;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                ImageView v = mFavViewRef.get();
                if (v != null) {
                    if (mFavorite) {
                        v.setImageResource(R.drawable.ic_list_star_active_dark);
                    } else {
                        v.setImageResource(R.drawable.ic_list_star_inactive_dark);
                    }
                    
                    // Only a newly saved favourite starts the tour service, with the artist id as
                    // its id extra and the view's context used to start it.
                    if (mFavorite) {
                        Intent i = new Intent(v.getContext(), ArtistTourService.class);
                        i.putExtra("id", mArtist.getId());
                        v.getContext().startService(i);
                    }
                }
            }
        }
        
        /**
         * Converts a yyyy-MM-dd date to epoch milliseconds at midnight in the device's default
         * time zone; text that cannot be parsed returns -1.
         */
        private static long parseDate(String tourDate) {
            SimpleDateFormat songkickFormat = new SimpleDateFormat("yyyy-MM-dd");
            long l = -1;
            try {
                l = songkickFormat.parse(tourDate).getTime();
            } catch (ParseException e) { }
            return l;
        }
    }

}
