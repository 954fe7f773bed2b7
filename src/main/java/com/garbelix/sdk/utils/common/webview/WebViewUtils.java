/*
 * Opens a URL in whatever app handles ACTION_VIEW for it, outside the SDK's own web view. Each
 * showURL overload forwards to the showURLWithOuterView overload of the same static type.
 * Failures, such as no app able to handle the URI, are caught and only logged, so callers get no
 * signal.
 */
package com.garbelix.sdk.utils.common.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garbelix.util.LogUtils;

public class WebViewUtils {

    private static final String TAG = "WebViewUtils";

    /**
     * An Activity passed as a plain Context comes here, and the instanceof check below still finds
     * it.
     */
    public static void showURL(Context context, String urlStr) {
        showURLWithOuterView(context, urlStr);
    }

    public static void showURL(Activity activity, String urlStr) {
        showURLWithOuterView(activity, urlStr);
    }

    /**
     * A non-Activity context gets FLAG_ACTIVITY_NEW_TASK so the start can succeed; other failures
     * are only logged here.
     */
    public static void showURLWithOuterView(Context context, String urlStr) {
        try {
            Uri uri = Uri.parse(urlStr);
            Intent myIntent= new Intent(Intent.ACTION_VIEW, uri);
            if (!(context instanceof Activity)) {
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(myIntent);
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
        }
    }

    /**
     * Started from an Activity, the viewer joins that Activity's task, so no NEW_TASK flag is
     * added.
     */
    public static void showURLWithOuterView(Activity activity, String urlStr) {
        try {
            Uri uri = Uri.parse(urlStr);
            Intent myIntent= new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(myIntent);
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
        }
    }
}
