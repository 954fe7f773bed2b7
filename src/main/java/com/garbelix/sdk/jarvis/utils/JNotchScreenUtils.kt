package com.garbelix.sdk.jarvis.utils

import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.view.DisplayCutout

/**
 * The display cutout (notch) of the activity's screen, as Android reports it from Android 9 on.
 */
class JNotchScreenUtils {
    companion object {
        private const val TAG = "JNotchScreenUtils"

        /**
         * Also false before Android 9, and on Android 9 when the window is not attached yet.
         */
        fun isNotchScreen(activity: Activity): Boolean = displayCutout(activity) != null

        /**
         * The safe insets around the cutout: how far content must keep from each edge. Null when
         * there is no cutout.
         */
        fun getNotchScreenRect(activity: Activity): Rect? {
            val cutout = displayCutout(activity) ?: return null
            // The Rect holds four inset sizes, not a position: right and bottom are distances from
            // those edges.
            return Rect(cutout.safeInsetLeft, cutout.safeInsetTop, cutout.safeInsetRight, cutout.safeInsetBottom)
        }

        /**
         * From the window's insets once it is attached, else (Android 10 and later) from the display.
         */
        private fun displayCutout(activity: Activity): DisplayCutout? {
            // DisplayCutout exists from API 28 only.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                return null
            }
            return try {
                // rootWindowInsets is null until the decor view is attached, hence the display
                // fallback.
                activity.window?.decorView?.rootWindowInsets?.displayCutout
                    ?: if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        @Suppress("DEPRECATION")
                        activity.windowManager.defaultDisplay.cutout
                    } else {
                        null
                    }
            } catch (e: Exception) {
                JLogUtils.e(TAG, "", e)
                null
            }
        }
    }
}
