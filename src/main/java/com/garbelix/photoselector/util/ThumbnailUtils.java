/*
 * Loads thumbnails for PhotoModels into ImageViews. It checks BitmapManager's cache first; on a
 * miss it decodes on the cached executor and posts the result back to the view. sBoundModels keeps
 * the latest model requested for each view, so a result that arrives after the view has been
 * rebound to another model is discarded. Images with an EXIF rotation go through Universal Image
 * Loader from their file path. Other images and all videos use the media store thumbnail for the
 * model's id: ContentResolver.loadThumbnail on Q and later, the legacy Thumbnails API before.
 */
package com.garbelix.photoselector.util;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.widget.ImageView;

import com.garbelix.photoselector.model.PhotoModel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.photoselectorforts.R;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

public class ThumbnailUtils {

    public interface OnLoadResult {
        void onFinished(Bitmap res);
    }

    private static final String TAG = "ThumbnailUtils";

    // Last model requested for each view; read and written on the UI thread.
    private static final Map<ImageView, PhotoModel> sBoundModels = new WeakHashMap<>();

    /**
     * The view is bound first so that loads still in flight for its previous model get dropped. A
     * cache hit is applied synchronously, but a recycled cached bitmap leaves the old image
     * showing. On a miss the loading placeholder is shown, and only a type exactly equal to
     * "video" takes the video path.
     */
    public static void loadThumbnailAsync(Context context, Size size, PhotoModel model, ImageView imageview) {
        sBoundModels.put(imageview, model);
        Bitmap bitmap = BitmapManager.load(model);
        if (bitmap == null) {
            imageview.setImageResource(R.drawable.ops_a_ic_tsh_loading);
            if ("video".equals(model.getType())) {
                loadVideoThumbnailAsync(context, size, model, imageview);
            } else {
                loadImageThumbnailAsync(context, size, model, imageview);
            }
        } else {
            if (!bitmap.isRecycled()) {
                imageview.setImageBitmap(bitmap);
            }
        }
    }

    public static void loadVideoThumbnailAsync(Context context, Size size, final PhotoModel model,
                                               final ImageView imageview) {
        // Re-binding here is redundant when called from loadThumbnailAsync, but it also covers
        // direct calls to this overload.
        sBoundModels.put(imageview, model);
        loadVideoThumbnailAsync(context, size, model.getId(), new ThumbnailUtils.OnLoadResult() {
            @Override
            public void onFinished(final Bitmap bitmap) {
                if (imageview != null) {
                    imageview.post(new Runnable() {
                        @Override
                        public void run() {
                            // An identity check on the UI thread after the post: if the view has
                            // since been bound to another model, this result is ignored.
                            if (sBoundModels.get(imageview) != model) {
                                return;
                            }
                            try {
                                if (bitmap != null && !bitmap.isRecycled()) {
                                    imageview.setImageBitmap(bitmap);
                                    BitmapManager.cache(model, bitmap);
                                } else {
                                    // A failed video load shows the failure image and is not
                                    // cached, so the next request for this model retries.
                                    imageview.setImageResource(R.drawable.ops_a_ic_tsh_loadfailed);
                                }
                            } catch (Exception e) {
                                imageview.setImageResource(R.drawable.ops_a_ic_tsh_loadfailed);
                            }
                        }
                    });
                }
            }
        });
    }

    public static void loadImageThumbnailAsync(final Context context, final Size size, final PhotoModel model, final ImageView imageview) {
        sBoundModels.put(imageview, model);
        ExcutorUtils.executeCache(new Runnable() {
            @Override
            public void run() {
                int degree = PhotoSelectorHelper.getExifDegree(context, Uri.parse("file://" + model.getAbsoluteFileSystemPath()));
                if (degree != 0) {
                    // 有旋转方向的图片，ImageLoader加载方式处理
                    if (imageview != null) {
                        imageview.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ImageLoader.getInstance().loadImage("file://" + model.getAbsoluteFileSystemPath(), new SimpleImageLoadingListener() {

                                        @Override
                                        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                                            // The binding is checked again here because
                                            // ImageLoader finishes later. A null or stale result
                                            // leaves the placeholder in place.
                                            if (bitmap != null && !bitmap.isRecycled() && sBoundModels.get(imageview) == model) {
                                                Bitmap bc = Bitmap.createBitmap(bitmap);
                                                imageview.setImageBitmap(bc);
                                                BitmapManager.cache(model, bc);
                                                return;
                                            }

                                        }
                                    });
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                    return;
                }
                // 正常图片
                Bitmap bitmap = loadImageThumbnail(context, size, model.getId());
                // A null result, from an IOException on Q and later or from the legacy API, leaves
                // the loading placeholder unchanged.
                if (imageview != null) {
                    imageview.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Unlike the video path, failed or stale image results are dropped
                                // silently, with no failure image.
                                if (bitmap != null && !bitmap.isRecycled() && sBoundModels.get(imageview) == model) {
                                    imageview.setImageBitmap(bitmap);
                                    BitmapManager.cache(model, bitmap);
                                    return;
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * The callback runs on a worker thread, or on the caller's thread if the executor rejects the
     * task, so loadResult must post any UI work itself.
     */
    public static void loadVideoThumbnailAsync(final Context context, final Size size, final long resId, final OnLoadResult loadResult) {
        ExcutorUtils.executeCache(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = loadVideoThumbnail(context, size, resId);
                loadResult.onFinished(bitmap);
            }
        });
    }

    /**
     * Same contract as the video overload: onFinished is called off the UI thread and may receive
     * null.
     */
    public static void loadImageThumbnailAsync(final Context context, final Size size, final long resId, final OnLoadResult loadResult) {
        ExcutorUtils.executeCache(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = loadImageThumbnail(context, size, resId);
                loadResult.onFinished(bitmap);
            }
        });
    }

    public static Bitmap loadVideoThumbnail(Context context, Size size, long resourceId) {
        // On Q and later the requested size is passed to loadThumbnail and an IOException becomes
        // null. Before Q, the MINI_KIND thumbnail is returned and size is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                return context.getContentResolver().loadThumbnail(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, resourceId), size, null);
            } catch (IOException e) {
                Log.e(TAG, "", e);
                return null;
            }
        } else {
            return MediaStore.Video.Thumbnails.getThumbnail(
                    context.getContentResolver(), resourceId,
                    MediaStore.Video.Thumbnails.MINI_KIND, null);
        }
    }

    /**
     * Mirrors loadVideoThumbnail against the Images collection, and handles size and failures the
     * same way.
     */
    public static Bitmap loadImageThumbnail(Context context, Size size, long resourceId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                return context.getContentResolver().loadThumbnail(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resourceId), size, null);
            } catch (IOException e) {
                Log.e(TAG, "", e);
                return null;
            }
        } else {
            return MediaStore.Images.Thumbnails.getThumbnail(
                    context.getContentResolver(), resourceId,
                    MediaStore.Images.Thumbnails.MINI_KIND, null);
        }
    }
}
