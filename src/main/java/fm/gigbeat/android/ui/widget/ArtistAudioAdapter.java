/*
 * Lists an artist's songs from a plain array, showing each name with a play indicator whose
 * selected state follows that song's isPlaying flag. A caller replaces the array with setSongs, or
 * edits isPlaying on an entry, then tells the list to redraw.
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

public class ArtistAudioAdapter extends BaseAdapter {
    
    /**
     * Mutable row model; its public fields are read again on every bind.
     */
    public static class ArtistAudio {
        public boolean isPlaying;
        public String name;
        public String url;
    }
    
    private ArtistAudio[] mArtistSongs;
    private Context mContext;
    
    public ArtistAudioAdapter(Context context) {
        mContext = context;
    }
    
    public void setSongs(ArtistAudio[] songs) {
        // Keeps the caller's array itself, so later edits to its entries show up on the next
        // redraw.
        mArtistSongs = songs;
    }
    
    @Override
    public int getCount() {
        // A missing array counts as empty, so the list shows no rows before setSongs.
        return mArtistSongs != null ? mArtistSongs.length : 0;
    }

    @Override
    public ArtistAudio getItem(int position) {
        // Positions past the end give null rather than an exception.
        return (mArtistSongs != null && mArtistSongs.length > position)
                ? mArtistSongs[position] : null;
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
        
        ViewHolder holder = (ViewHolder)convertView.getTag();
        // Indexes the array directly; getCount keeps position in range.
        ArtistAudio song = mArtistSongs[position];
        
        // Only the first row shows the divider; GONE on the other rows removes its space.
        if (position == 0) {
            holder.dividerView.setVisibility(View.VISIBLE);
        } else {
            holder.dividerView.setVisibility(View.GONE);
        }
        
        holder.labelView.setText(song.name);
        
        // Both branches set the state, so a recycled row never keeps the previous song's
        // indicator.
        if (song.isPlaying) {
            holder.playIndicatorView.setSelected(true);
        } else {
            holder.playIndicatorView.setSelected(false);
        }
        
        return convertView;
    }
    
    public View newView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Typeface tfRoboto = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Medium.ttf");
        
        View view = inflater.inflate(R.layout.list_item_audio, parent, false);
        
        ViewHolder holder = new ViewHolder();
        holder.dividerView = view.findViewById(R.id.list_profile_divider);
        holder.playIndicatorView = (ImageView)view.findViewById(R.id.profile_play_button);
        holder.labelView = (TextView)view.findViewById(R.id.list_audio_label);
        holder.labelView.setTypeface(tfRoboto);
        
        view.setTag(holder);
        return view;
    }
    
    static class ViewHolder {
        View dividerView;
        ImageView playIndicatorView;
        TextView labelView;
    }

}
