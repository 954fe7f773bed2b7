package com.garbelix.photoselector.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;

/**
 * The base of the SDK's Activities: the back key goes through handleOnBackPressed, and the
 * content is laid out under a transparent status bar.
 */
public class BaseActivity extends Activity {

    /**
     * Returns true when the press was handled; the default finishes the Activity.
     */
    public boolean handleOnBackPressed() {
        // The default always handles the press, so super.onBackPressed runs only when an override
        // returns false.
        finish();
        return true;
    }

    /**
     * onBackPressed is deprecated from API 33 but is still called on back presses.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        if (!handleOnBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * The height of the system status bar in pixels, 0 when the system does not tell it.
     */
    public int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when the resource is not there.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Below Android 15 (which draws edge to edge by itself) the content is laid out under a
     * transparent status bar.
     */
    @SuppressWarnings("deprecation")
    public void setSystemUiVisibilityBelow15(Activity activity) {
        // VANILLA_ICE_CREAM is API 35.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            return;
        }
        Window window = activity.getWindow();
        // The content then starts under the status bar and needs its own top padding, for example
        // getStatusBarHeight.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
    }
}
