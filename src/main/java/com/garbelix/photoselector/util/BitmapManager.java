package com.garbelix.photoselector.util;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.garbelix.photoselector.model.PhotoModel;

/**
 * Thumbnails already made, kept by media type and id in a cache of an eighth of the memory.
 */
public class BitmapManager {

    /**
     * Capacity is in bytes, to match sizeOf; for example, a 256 MB heap gives a 32 MB cache.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(
            (int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // This must count bytes like the capacity does; otherwise the eighth-of-memory limit
            // no longer holds.
            return value.getByteCount();
        }
    };

    /**
     * The type is part of the key so that items of different types with the same id never share an
     * entry.
     */
    private static String key(PhotoModel model) {
        return model.getType() + ":" + model.getId();
    }

    /**
     * The cached thumbnail, or null if there is none or it was recycled.
     */
    public static Bitmap load(PhotoModel model) {
        Bitmap bitmap = CACHE.get(key(model));
        // A recycled bitmap cannot be drawn, so its entry is dropped and the caller makes the
        // thumbnail again.
        if (bitmap != null && bitmap.isRecycled()) {
            CACHE.remove(key(model));
            return null;
        }
        return bitmap;
    }

    public static void cache(PhotoModel model, Bitmap bitmap) {
        if (bitmap != null) {
            CACHE.put(key(model), bitmap);
        }
    }
}
