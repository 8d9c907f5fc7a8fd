/*
 * Loads bitmaps through the shared image loader and keeps a map from URL to the exception of a
 * failed load. A later request for that URL gets the stored error back at once instead of loading
 * again. Evicting a URL clears both the stored error and the loader's own entry.
 */
package com.fenlerel.connect.client.utils;

import android.graphics.Bitmap;

import com.android.volley.NoConnectionError;

import app.imagecache.ImageCache;
import images.ImageLoader;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class BitmapCache
{
	public interface BitmapLoadListener
	{
		void onBitmap(Bitmap bitmap);
		void onError(Exception error);
	}

	// remembers failed loads so they are not retried
	private static ConcurrentMap<String, Exception> cache = new ConcurrentHashMap<String, Exception>();

	public static void evict(final String url)  {
		if (url == null)
			return;
		cache.remove(url);
		ImageLoader.getInstance().evict(url);
	}

	public static synchronized void loadBitmap(final String url, final BitmapLoadListener listener) {
		Exception error = cache.get(url);
		if (error != null) {
			listener.onError(error);
			return;
		}

		try {
			ImageLoader.getInstance().load(url, new ImageLoader.LoadCallback() {
				@Override
				protected void onLoaded(Bitmap bitmap) {
					if (bitmap != null)
						listener.onBitmap(bitmap);
				}

				@Override
				public void onFailure(Exception error) {
					// Connection errors are not stored, so a URL that failed only because there
					// was no network is tried again on the next request.
					if (!(error instanceof NoConnectionError))
						cache.put(url, error);
					listener.onError(error);
				}
			}, ImageCache.ThumbnailSize.EMPTY);
		} catch (Exception e) {
			listener.onError(e);
		}
	}

	static ConcurrentMap getCache() {
		return cache;
	}
}
