/*
 * Stacks a progress wheel over an ImageView and drives both from Universal Image Loader callbacks.
 * loadImage shows the wheel when a load starts and hides it when the load completes or fails; a
 * failure shows a placeholder drawable instead.
 */
package com.garbelix.photoselector.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.photoselectorforts.R;

/**
 * One image (or the frame of a video) filling the view, with a progress wheel while it loads.
 */
public class PhotoPreview extends FrameLayout {

    private final ImageView imageView;
    private final ProgressBar progressBar;

    public PhotoPreview(Context context) {
        this(context, null);
    }

    public PhotoPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        // FIT_CENTER scales the whole image into the view without cropping, keeping its aspect
        // ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context);
        // Hidden until a load reports that it has started.
        progressBar.setVisibility(View.GONE);
        // Added second, so the FrameLayout draws it above the image, centred.
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * The image loader must be initialised first (ImageLoaderHelper.initImageLoader).
     */
    public void loadImage(Uri uri) {
        // The Uri is passed as a string; each callback only toggles the wheel or sets the
        // placeholder.
        ImageLoader.getInstance().displayImage(uri.toString(), imageView, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                progressBar.setVisibility(View.GONE);
                // On failure the placeholder replaces any earlier image left in the view.
                imageView.setImageResource(R.drawable.ops_a_ic_tsh_loadfailed);
            }
        });
    }
}
