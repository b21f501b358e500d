/*
 * getInstance builds the object on its first call and returns that same object afterwards. The
 * queue is made from the application rather than a screen, and the ImageLoader looks up and stores
 * decoded bitmaps in its own map keyed by URL.
 */
package com.galdalin.user.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.galdalin.user.galdalinApplication;

/**
 * The app's one Volley queue and its image loader (with a small memory cache), made on first use.
 */
public class VolleyImageCacheManager {
    private static VolleyImageCacheManager instance;
    private final RequestQueue mQueue;
    private final ImageLoader mImageLoader;

    private VolleyImageCacheManager() {
        mQueue = Volley.newRequestQueue(galdalinApplication.getInstance());
        mImageLoader = new ImageLoader(mQueue, new ImageLoader.ImageCache() {
            // LruCache's default sizeOf counts each entry as one, so this holds up to 40 bitmaps
            // whatever their size, dropping the least recently used first.
            private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(40);

            @Override
            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }
        });
    }

    public static VolleyImageCacheManager getInstance() {
        if (instance == null) {
            instance = new VolleyImageCacheManager();
        }
        return instance;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public RequestQueue getRequestQueue() {
        return mQueue;
    }
}
