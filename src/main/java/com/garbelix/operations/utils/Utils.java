package com.garbelix.operations.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Static helpers only; the class keeps no state of its own.
 */
public class Utils {

    /**
     * The app's icon as a bitmap; null when it cannot be drawn.
     */
    public static Bitmap getApplicationIconBitmap(Context context) {
        return com.garbelix.util.Utils.getApplicationIconBitmap(context);
    }
}
