/*
 * Finds a picture for an artist, downloads it to a local file and returns that file's absolute
 * path, or null when nothing was saved. execute throttles attempts per display name: it stores a
 * failure time in the default SharedPreferences under "img-" plus the name, and skips further
 * attempts for one hour after it. When isGigbeat() is true the artist's avatar URL is downloaded
 * directly; otherwise the Last.fm artist.getimages JSON is fetched, parseResponse picks a URL by
 * size name, and saveImage names the file and picks a cache directory. mIsAvatar, set through
 * downloadAvatar before execute, chooses both the image size and the file suffix.
 */
package fm.gigbeat.android.io;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import fm.gigbeat.android.jni.NativeKeys;
import fm.gigbeat.android.net.HttpResponseException;
import fm.gigbeat.android.net.HttpUtils;
import fm.gigbeat.android.songkick.Artist;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArtistImageSync {

    /**
     * Needed for the default preferences and for the internal cache directory that saveImage falls
     * back to.
     */
    private Context mContext;

    /**
     * Built once, when the class is initialised, from the external storage root; saveImage uses it
     * for both avatar and non-avatar files.
     */
    private static final String EXTERNAL_STORAGE_DIR =
            Environment.getExternalStorageDirectory() + "/Android/data/fm.gigbeat.android/cache/";

    private static final String EXTERNAL_LARGE_CACHE =
            Environment.getExternalStorageDirectory() + "/Android/data/fm.gigbeat.android/largecache/";

    /**
     * True selects "largesquare" images saved with ".avatar"; false selects "extralarge" images
     * saved with ".cache".
     */
    private boolean mIsAvatar = true;
    private static final String API_ROOT = "https://ws.audioscrobbler.com/2.0/";

    private boolean mLivePhoto = false;

    public ArtistImageSync(Context context) {
        mContext = context;
    }

    /**
     * Only changes the behaviour of later execute calls, because parseResponse and saveImage read
     * the flag while they run.
     */
    public void downloadAvatar(boolean isAvatar) {
        mIsAvatar = isAvatar;
    }

    /**
     * Returns null when the name is still inside its one-hour pause, when no URL is found, or when
     * the download fails.
     */
    public String execute(Artist artist) {
        String result = null;

        // Avoid re-checking image url for the same artist
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The key is built from the display name only, so two artists with the same name share one
        // pause.
        long lastCheck = preferences.getLong("img-" + artist.getDisplayName(), -1);
        // -1 means no failure has been recorded for this name.
        if (lastCheck == -1 || System.currentTimeMillis() - lastCheck >= DateUtils.HOUR_IN_MILLIS) {
            if (artist.isGigbeat()) {
                result = saveImage(artist.getAvatarUrl());
                // Example: a failure at 10:00 stores that time, and until 11:00 every call for
                // this name returns null without using the network.
                if (result == null) {
                    // Assume error, try again later.
                    preferences.edit().putLong("img-" + artist.getDisplayName(),
                            System.currentTimeMillis()).commit();
                }
            } else {
                try {
                    Bundle queryParams = new Bundle();
                    queryParams.putString("method", "artist.getimages");
                    queryParams.putString("format", "json");
                    queryParams.putString("api_key", NativeKeys.getLastfmKey());
                    queryParams.putString("artist", artist.getDisplayName());

                    // HTTP and JSON errors are only logged below and store no time, so the next
                    // call retries at once; a null body also returns null without storing a time.
                    String data = HttpUtils.openUrl(API_ROOT, 1, queryParams);
                    if (data != null) {
                        Log.v("Gigbeat", "Downloaded image urls");
                        // The check matches the text anywhere in the body, and parsing still runs
                        // after the time is stored; a body without the expected keys throws
                        // JSONException, which is caught below.
                        if (data.contains("error")) {
                            // Assume error, try again later.
                            preferences.edit().putLong("img-" + artist.getDisplayName(),
                                    System.currentTimeMillis()).commit();
                        }
                        result = parseResponse(data);
                    }
                } catch (HttpResponseException e) {
                    Log.w("Gigbeat", "HTTP error syncing image: " + e.toString());
                } catch (JSONException e) {
                    Log.w("Gigbeat", "JSON error syncing image: " + e.toString());
                }
            }
        }
        return result;
    }

    /**
     * Parse image JSON.
     *
     * @param raw Raw image JSON
     */
    private String parseResponse(String raw) throws JSONException {
        // Any missing "images", "image", "sizes" or "size" key throws JSONException to execute,
        // which logs it and returns null.
        JSONObject json = new JSONObject(raw);
        JSONObject images = json.getJSONObject("images");
        JSONArray imageArr = images.getJSONArray("image");

        int imageCt = imageArr.length();
        String imageUrl = null;
        for (int i = 0; i < imageCt; i++) {
            JSONObject imageObj = imageArr.getJSONObject(i);
            JSONArray imgSizes = imageObj.getJSONObject("sizes").getJSONArray("size");

            int sizeCt = imgSizes.length();
            for (int j = 0; j < sizeCt; j++) {
                JSONObject item = imgSizes.getJSONObject(j);
                // Avatar mode takes the first "largesquare" entry and stops this image's size
                // loop.
                if (mIsAvatar) {
                    if (item.getString("name").equals("largesquare")) {
                        imageUrl = item.getString("#text");
                        break;
                    }
                } else {
                    // No break here, so when one image lists "extralarge" more than once the last
                    // entry wins; for example, sizes [extralarge A, extralarge B] give B.
                    if (item.getString("name").equals("extralarge")) {
                        imageUrl = item.getString("#text");
                    }
                }
            }
            // Stops at the first image that yields a URL, so later images are not read.
            if (imageUrl != null) {
                break;
            }
        }

        // A null URL, when no size matched, passes through and saveImage returns null.
        return saveImage(imageUrl);
    }

    /**
     * Save a retrieved image to file.
     *
     * @return Absolute path to saved image
     */
    private String saveImage(String url) {
        // Handles the no-match case from parseResponse.
        if (url == null) {
            return null;
        }

        // The file name is the text between the last '/' and the last '.'. For example,
        // ".../a/b123.png" gives "b123"; without a '.' after the last '/' it is the whole last part.
        String cache = url.substring(url.lastIndexOf("/") + 1,
                url.lastIndexOf(".") > url.lastIndexOf("/") ? url.lastIndexOf(".") : url.length());

        // The suffix keeps the avatar and large copies of one picture apart even when their base
        // names are the same.
        if (!mIsAvatar) {
            cache += ".cache";
        } else {
            cache += ".avatar";
        }

        // Set cached file location
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File cacheDir = new File(EXTERNAL_STORAGE_DIR);
            if (!cacheDir.exists()) {
                boolean result = cacheDir.mkdirs();
                if (!result) {
                    cache = mContext.getCacheDir() + "/" + cache;
                } else {
                    cache = EXTERNAL_STORAGE_DIR + cache;
                }
            } else {
                cache = EXTERNAL_STORAGE_DIR + cache;
            }
        } else {
            cache = mContext.getCacheDir() + "/" + cache;
        }

        Log.v("Gigbeat", "Image cache: " + cache);

        // On a false result the path is dropped, so callers never get the path of a file that was
        // not saved.
        boolean result = HttpUtils.saveFile(url, cache);

        if (!result) {
            cache = null;
        }

        return cache;
    }

}
