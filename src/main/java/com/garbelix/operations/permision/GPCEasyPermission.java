package com.garbelix.operations.permision;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.garbelix.operations.permision.listener.OnRequestPermissionResultHandleListener;
import com.garbelix.operations.utils.LogUtils;
import com.garbelix.operations.utils.PermissionHelperKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Asks for the media read permissions with the system dialog alone (no explanation first) and
 * sorts the answer for the listener. A permission the system no longer asks for (refused with
 * "don't ask again") sends the player to the app's settings page instead.
 */
public class GPCEasyPermission {

    private static final String TAG = "GPCEasyPermission";
    /**
     * Records which permissions were asked at least once. shouldShowRequestPermissionRationale is
     * false both before the first ask and after "don't ask again", so this record tells the two
     * apart.
     */
    private static final String PREFERENCES = "ops_permission";

    private OnRequestPermissionResultHandleListener listener;
    /**
     * -1 means no request is waiting. Answers whose code does not match are ignored.
     */
    private int requestCode = -1;

    private GPCEasyPermission() {
    }

    public static class Builder {
        private OnRequestPermissionResultHandleListener listener;

        public Builder requestPermissionResultHandleListener(OnRequestPermissionResultHandleListener listener) {
            this.listener = listener;
            return this;
        }

        public GPCEasyPermission build() {
            GPCEasyPermission permission = new GPCEasyPermission();
            permission.listener = listener;
            return permission;
        }
    }

    /**
     * From Android 13 images and videos have permissions of their own; before, one permission
     * reads all external storage.
     */
    private static String[] mediaPermissions(GPCMediaPermissionType type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (type == GPCMediaPermissionType.IMAGE_AND_VIDEO) {
                return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
            }
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    /**
     * All images and videos can be read (not only the ones the player selected, Android 14).
     */
    public boolean isFullAccessImageAndVideo(Activity activity) {
        return !PermissionHelperKt.lacksPermissions(activity, mediaPermissions(GPCMediaPermissionType.IMAGE_AND_VIDEO));
    }

    /**
     * All images can be read.
     */
    public boolean isFullAccessImage(Activity activity) {
        return !PermissionHelperKt.lacksPermissions(activity, mediaPermissions(GPCMediaPermissionType.ONLY_IMAGE));
    }

    /**
     * Granted already: the listener is told at once. Refused for good before: the settings page
     * opens. Otherwise the system asks, and handlePermissionResult takes the answer.
     */
    public void requestMediaPermissionImmediately(Activity activity, GPCMediaPermissionType type, int requestCode) {
        String[] permissions = mediaPermissions(type);
        if (!PermissionHelperKt.lacksPermissions(activity, permissions)) {
            if (listener != null) {
                listener.onPermissionGranted(activity, requestCode, Arrays.asList(permissions));
            }
            return;
        }
        SharedPreferences asked = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        List<String> noAsked = new ArrayList<>();
        for (String permission : permissions) {
            // Refused for good means missing, asked before, and no rationale from the system. A
            // never-asked permission also has no rationale, which is why the stored flag is
            // checked.
            if (PermissionHelperKt.lacksPermissions(activity, permission) && asked.getBoolean(permission, false)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                noAsked.add(permission);
            }
        }
        // One permission refused for good sends the player to settings instead of asking for the
        // rest.
        if (!noAsked.isEmpty()) {
            LogUtils.i(TAG, "no longer asked:" + noAsked);
            PermissionHelperKt.gotoAppPermissionSettingPage(activity);
            if (listener != null) {
                listener.onGotoPermissionSettingPage(activity, requestCode, noAsked);
            }
            return;
        }
        // Marked as asked before the request, so a later call can tell a refusal for good from a
        // first ask.
        SharedPreferences.Editor editor = asked.edit();
        for (String permission : permissions) {
            editor.putBoolean(permission, true);
        }
        editor.apply();
        // Kept so that only this request's answer is handled.
        this.requestCode = requestCode;
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Only the answer to the last request counts. All granted: granted. Otherwise a permission
     * refused for good wins over one merely refused.
     */
    public void handlePermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // A mismatched or malformed answer is ignored, and the pending request stays open.
        if (this.requestCode != requestCode || permissions == null || grantResults == null
                || permissions.length == 0 || permissions.length != grantResults.length) {
            return;
        }
        // Cleared before the listener is told, so a repeated answer with the same code is ignored.
        this.requestCode = -1;
        List<String> denied = new ArrayList<>();
        List<String> noAsked = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            // Read after the answer. A rationale means a plain refusal; none means the system will
            // no longer ask.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                denied.add(permissions[i]);
            } else {
                noAsked.add(permissions[i]);
            }
        }
        if (listener == null) {
            return;
        }
        if (denied.isEmpty() && noAsked.isEmpty()) {
            listener.onPermissionGranted(activity, requestCode, Arrays.asList(permissions));
        } else if (!noAsked.isEmpty()) {
            listener.onPermissionDeniedAndNoAsked(activity, requestCode, noAsked);
        } else {
            listener.onPermissionDenied(activity, requestCode, denied);
        }
    }
}
