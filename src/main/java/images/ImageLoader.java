/*
 * A process-wide singleton that turns a URL and a thumbnail size into a Volley ImageRequest on the
 * shared queue from QueueProvider. The result reaches the LoadCallback on the main thread under
 * Volley's default delivery.
 */
package images;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageRequest;

import app.imagecache.ImageCache;
import network.QueueProvider;

/**
 * Loads images by URL through the app's Volley queue, answering on the main thread.
 */
public class ImageLoader {
    private static final ImageLoader instance = new ImageLoader();

    public static ImageLoader getInstance() {
        return instance;
    }

    public abstract static class LoadCallback {
        protected abstract void onLoaded(Bitmap bitmap);

        public abstract void onFailure(Exception error);
    }

    public void load(String url, LoadCallback callback, ImageCache.ThumbnailSize size) {
        // maxSide bounds both width and height, and CENTER_INSIDE scales the bitmap to fit that
        // square while keeping its aspect ratio.
        ImageRequest request = new ImageRequest(url, callback::onLoaded, size.maxSide, size.maxSide,
                ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, callback::onFailure);
        QueueProvider.getInstance().getRequestQueue().add(request);
    }

    /** Drops the queue's cached copy, so the next load fetches the image again. */
    public void evict(String url) {
        // Volley keys GET responses by URL, so the same string used in load must be passed here.
        QueueProvider.getInstance().getRequestQueue().getCache().remove(url);
    }
}
