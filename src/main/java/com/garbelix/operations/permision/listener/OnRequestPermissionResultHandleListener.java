package com.garbelix.operations.permision.listener;

import android.app.Activity;

import java.util.List;

/**
 * How a permission request ended.
 */
public interface OnRequestPermissionResultHandleListener {

    /**
     * Every permission asked for is granted.
     */
    void onPermissionGranted(Activity activity, int requestCode, List<String> perms);

    /**
     * Refused; the system may ask again.
     */
    void onPermissionDenied(Activity activity, int requestCode, List<String> perms);

    /**
     * Refused for good ("don't ask again"): only the settings page can grant it now.
     */
    void onPermissionDeniedAndNoAsked(Activity activity, int requestCode, List<String> perms);

    /**
     * The app's settings page was opened for these permissions, which the system no longer asks
     * for.
     */
    void onGotoPermissionSettingPage(Activity activity, int requestCode, List<String> perms);
}
