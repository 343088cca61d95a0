package fm.gigbeat.android.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import fm.gigbeat.android.net.HttpUtils;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by URL into ImageViews on background threads. Downloads are kept in the app's cache
 * folder and decoded bitmaps in memory. A view shows the placeholder while it waits, and only the
 * last image asked for a view is set on it, so recycled list rows show the right picture.
 */
public class ImageLoader {

    private static final int THREADS = 2;

    protected final Context mContext;
    private final int mPlaceholder;
    /**
     * With the default sizeOf, LruCache counts entries, so it holds up to 40 bitmaps whatever
     * their size.
     */
    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(40);
    /**
     * Keys are weak so dropped views are not held. The map is synchronized because worker threads
     * read it.
     */
    private final Map<ImageView, String> mRequests =
            Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(THREADS);
    private final Object mPauseLock = new Object();
    private boolean mPaused;

    public ImageLoader(Context context, int placeholderResource) {
        mContext = context;
        mPlaceholder = placeholderResource;
    }

    public void loadImage(ImageView view, String url) {
        queue(view, url, 0);
    }

    /**
     * Queued loads wait until resume.
     */
    public void pause() {
        synchronized (mPauseLock) {
            mPaused = true;
        }
    }

    public void resume() {
        synchronized (mPauseLock) {
            mPaused = false;
            mPauseLock.notifyAll();
        }
    }

    /**
     * Drops every queued load and the memory cache; the loader takes no more work.
     */
    public void stop() {
        mExecutor.shutdownNow();
        mRequests.clear();
        mCache.evictAll();
    }

    /**
     * Downloads the image for source into a file and returns its path, or null; runs on a worker
     * thread.
     */
    protected String download(String source, int kind) {
        // The file name depends only on source, not kind, so a file already present is returned
        // without downloading.
        String path = new File(mContext.getCacheDir(), "img-" + Integer.toHexString(source.hashCode())).getPath();
        if (new File(path).exists() || HttpUtils.saveFile(source, path)) {
            return path;
        }
        return null;
    }

    protected void queue(final ImageView view, final String source, final int kind) {
        // The key includes kind, so the same source with a different kind is cached and matched
        // separately.
        final String key = kind + ":" + source;
        // The view is registered before the cache check. A worker still holding an older request
        // for this view then sees a different key and drops its work.
        mRequests.put(view, key);

        Bitmap cached = mCache.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        view.setImageResource(mPlaceholder);
        // An artist or event without a picture keeps the placeholder.
        if (source == null || mExecutor.isShutdown()) return;

        // After stop, a view with no cached bitmap keeps the placeholder, because the shutdown
        // check above skips queueing.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The loop re-checks mPaused after every wake. shutdownNow interrupts waiting
                    // workers, and they end here.
                    synchronized (mPauseLock) {
                        while (mPaused) mPauseLock.wait();
                    }
                } catch (InterruptedException e) {
                    return;
                }
                // The view may have been given another image while this one waited.
                if (!key.equals(mRequests.get(view))) return;

                String path = download(source, kind);
                final Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
                if (bitmap == null) return;
                // The bitmap is cached even if the view now wants another image, so a later
                // request for the key hits memory.
                mCache.put(key, bitmap);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This is checked again on the UI thread, because the view may have been
                        // given another image during the download.
                        if (key.equals(mRequests.get(view))) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

}
