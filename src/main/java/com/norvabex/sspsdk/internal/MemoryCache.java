/*
 * One LruCache of bitmaps for the whole process, created lazily on the first getInstance call.
 */
package com.norvabex.sspsdk.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The process's in-memory bitmap cache, keyed by CacheKeyUtil.toKey of the address and bounded to
 * an eighth of the heap.
 */
public final class MemoryCache {
    private static volatile MemoryCache sInstance;

    public final LruCache<String, Bitmap> cache;

    private MemoryCache() {
        // Capacity is in kilobytes: a 256 MB heap gives 262144 KB / 8 = 32768 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Sizes are counted in KB to match maxKb, so a bitmap under 1 KB counts as 0.
                return value.getByteCount() / 1024;
            }
        };
    }

    public static MemoryCache getInstance(Context context) {
        // Double-checked locking. Because sInstance is volatile, other threads see a fully built
        // cache.
        if (sInstance == null) {
            synchronized (MemoryCache.class) {
                if (sInstance == null) {
                    sInstance = new MemoryCache();
                }
            }
        }
        return sInstance;
    }
}
