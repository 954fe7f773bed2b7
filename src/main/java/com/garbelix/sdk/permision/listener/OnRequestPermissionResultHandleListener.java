package com.garbelix.sdk.permision.listener;

import android.app.Activity;

import java.util.List;

/**
 * The end of a permission request.
 */
public interface OnRequestPermissionResultHandleListener {
    /**
     * requestCode is the one the request was made with, so one listener can serve several
     * requests.
     */
    void onPermissionGranted(Activity activity, int requestCode, List<String> permissions);

    /**
     * A plain denial; the "don't ask again" cases have their own callbacks below.
     */
    void onPermissionDenied(Activity activity, int requestCode, List<String> permissions);

    /**
     * Denied with "don't ask again", and the player did not go to the settings page.
     */
    void onPermissionDeniedAndNoAsked(Activity activity, int requestCode, List<String> permissions);

    /**
     * Denied with "don't ask again"; the app's settings page was opened.
     */
    void onGotoPermissionSettingPage(Activity activity, int requestCode, List<String> permissions);
}
