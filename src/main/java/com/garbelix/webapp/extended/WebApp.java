package com.garbelix.webapp.extended;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.garbelix.operations.base.BaseWebActivity;
import com.garbelix.operations.base.CompatProxyManager;
import com.garbelix.operations.compact.OperationsCompatProxy;
import com.garbelix.operations.utils.APIHelperKt;
import com.garbelix.operations.utils.LogUtils;
import com.garbelix.webapp.WebAppActivity;
import com.garbelix.webapp.bean.CommonWebDataWrapper;
import com.garbelix.webapp.bean.WebAppAppearance;

import java.util.Map;

/**
 * Opens web apps (ticket, live chat, ...) in the web Activity.
 */
public class WebApp {
    private static final String TAG = "WebApp";

    /**
     * Opens the page host of the web app; the payload's entries and the mode (when not negative)
     * go to the page as query parameters. The host is also the panel's home page.
     */
    public void open(Activity activity, String webAppId, String host, Map<String, String> payload,
                     WebAppAppearance appearance, int mode) {
        // host must parse as a URI. Parameters are appended after any query the host already has.
        Uri.Builder builder = Uri.parse(host).buildUpon();
        if (payload != null) {
            for (Map.Entry<String, String> entry : payload.entrySet()) {
                // appendQueryParameter encodes keys and values. A name the host already uses is
                // added again, not replaced.
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        // A negative mode such as -1 leaves the parameter out, while 0 is sent as mode=0.
        if (mode >= 0) {
            // This is appended after the payload, so a payload entry named mode also appears,
            // before this one.
            builder.appendQueryParameter("mode", String.valueOf(mode));
        }
        String url = builder.build().toString();
        LogUtils.i(TAG, "open " + webAppId + ": " + url);
        // The host without the appended query is kept as the home page. The null headers are
        // stored as an empty map.
        CommonWebDataWrapper wrapper = new CommonWebDataWrapper(webAppId, url, host, null, appearance);
        Intent intent = new Intent(activity, WebAppActivity.class);
        // Keyed by BaseWebActivity's own constant so that the Activity finds the wrapper.
        intent.putExtra(BaseWebActivity.KEY_DATA_WRAPPER, wrapper);
        // The context is an Activity, so no FLAG_ACTIVITY_NEW_TASK is needed.
        activity.startActivity(intent);
    }

    /**
     * Opens the page at path of the web app's own server, for the current game and user.
     */
    public void openWithPath(Activity activity, String webAppId, String path, Map<String, String> payload, int mode) {
        OperationsCompatProxy proxy = CompatProxyManager.sharedInstance().getProxy();
        // The host comes from the web app id, the path, and the current game and user ids. The
        // appearance stays at its defaults.
        String host = APIHelperKt.webApp(activity, webAppId, path, proxy.getGameId(), proxy.getUserId());
        open(activity, webAppId, host, payload, null, mode);
    }
}
