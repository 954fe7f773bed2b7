/*
 * Turns the app's launcher icon into a Bitmap.
 */
package com.garbelix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class Utils {
    private static final String TAG = "Utils";

    /**
     * The app's launcher icon drawn into a bitmap; null when it cannot be had.
     */
    public static Bitmap getApplicationIconBitmap(Context context) {
        try {
            // Any failure, including a null context, goes to the catch and returns null.
            Drawable icon = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
            // A BitmapDrawable's own bitmap is returned as it is, not copied, so a caller that
            // changes or recycles it affects the drawable.
            if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null) {
                return ((BitmapDrawable) icon).getBitmap();
            }
            // Drawables without an intrinsic size report -1; falling back to 1 keeps createBitmap
            // from throwing on a size that is not positive.
            int width = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : 1;
            int height = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : 1;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, width, height);
            icon.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            LogUtils.e(TAG, "getApplicationIconBitmap", e);
            return null;
        }
    }
}
