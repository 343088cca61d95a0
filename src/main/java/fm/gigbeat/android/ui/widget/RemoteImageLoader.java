package fm.gigbeat.android.ui.widget;

import android.content.Context;
import android.widget.ImageView;

import fm.gigbeat.android.io.ArtistImageSync;
import fm.gigbeat.android.songkick.Artist;

/**
 * Loads an artist's image found by name, for artists without an image URL. Kind 0 is the avatar,
 * 1 and 2 are the two photo slots, which both get the one large photo ArtistImageSync picks.
 * ArtistImageSync looks the image up on Last.fm and keeps the file; a lookup answered with an
 * error is not repeated for an hour.
 */
public class RemoteImageLoader extends ImageLoader {

    public RemoteImageLoader(Context context, int placeholderResource) {
        super(context, placeholderResource);
    }

    public void loadImage(ImageView view, String artistName, int kind) {
        queue(view, artistName, kind);
    }

    @Override
    protected String download(String artistName, int kind) {
        // Only the display name is set, so the image is looked up by name alone.
        Artist artist = new Artist();
        artist.setDisplayName(artistName);

        ArtistImageSync sync = new ArtistImageSync(mContext);
        // Every kind but 0 asks for the photo, so kinds 1 and 2 get the same image.
        sync.downloadAvatar(kind == 0);
        return sync.execute(artist);
    }

}
