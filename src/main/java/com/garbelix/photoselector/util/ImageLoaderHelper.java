package com.garbelix.photoselector.util;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up the shared Universal Image Loader once, with its default configuration.
 */
public class ImageLoaderHelper {

    /**
     * This is synchronized so that two first callers cannot both run init.
     */
    public static synchronized void initImageLoader(Context context) {
        if (ImageLoader.getInstance().isInited()) {
            return;
        }
        // The application context is used so the loader holds no activity.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
    }
}
