package com.telvarix.android.ui;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.garrivan.localnews41.LocalWireless;
import com.telvarix.apex.diagnostics.Require;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads images off the UI thread and keeps them in a memory cache.
 */
public class AsyncImageLoader {

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	private static AsyncImageLoader sInstance;

	public static AsyncImageLoader getInstance() {
		return sInstance;
	}

	public static void release() {
		sInstance = null;
	}

	private final Map<String, SoftReference<Drawable>> mImageCache = new HashMap<String, SoftReference<Drawable>>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public AsyncImageLoader() {
		Require.state(sInstance == null, "AsyncImageLoader is a singleton");
		sInstance = this;
	}

	/**
	 * @return the cached drawable for the url, or null; then the image is read in the background
	 *         and handed to the callback on the UI thread (null when it could not be read).
	 */
	public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
		synchronized (mImageCache) {
			SoftReference<Drawable> softReference = mImageCache.get(imageUrl);
			if (softReference != null) {
				Drawable drawable = softReference.get();
				if (drawable != null) {
					return drawable;
				}
			}
		}
		final String cacheFileName = ImageCache.getCacheFileName(imageUrl);
		new Thread() {
			@Override
			public void run() {
				final Drawable drawable = LocalWireless.getInstance().readImage(imageUrl, cacheFileName);
				if (drawable != null) {
					synchronized (mImageCache) {
						mImageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
					}
				}
				mHandler.post(new Runnable() {
					public void run() {
						imageCallback.imageLoaded(drawable, imageUrl);
					}
				});
			}
		}.start();
		return null;
	}
}
