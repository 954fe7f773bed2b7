/*
 * Shows or hides a media-access prompt in the photo picker and lets the user grant the missing
 * access. The inherited type value picks the scope, "1" for images and videos and anything else
 * for images only, and the check in refreshUI and the request in gotoAuthorize follow the same
 * choice. The system's permission result is passed to the easyPermission helper, whose listener
 * updates the prompt and reloads the picker data only after access is granted.
 */
package com.garbelix.operations.selector;

import android.app.Activity;
import android.view.View;

import com.garbelix.operations.permision.GPCEasyPermission;
import com.garbelix.operations.permision.GPCMediaPermissionType;
import com.garbelix.operations.permision.listener.OnRequestPermissionResultHandleListener;
import com.garbelix.operations.utils.Constant;
import com.garbelix.operations.utils.LogUtils;
import com.garbelix.photoselector.ui.PhotoSelectorActivity;

import java.util.List;

public class PhotoSelectorImplActivity extends PhotoSelectorActivity {
    private static final String TAG = "PhotoSelectorImplActivi";

    @Override
    public void init() {
        refreshUI();

    }

    private void refreshUI() {
        // Compared with "1" on the constant side, so a null type falls to the images-only branch
        // instead of throwing.
        if ("1".equals(type)) {
            if (easyPermission.isFullAccessImageAndVideo(this)) {
                hideAuthorizeTip();
            } else {
                showAuthorizeTip();
            }
        } else {
            if (easyPermission.isFullAccessImage(this)) {
                hideAuthorizeTip();
            } else {
                showAuthorizeTip();
            }
        }
    }

    @Override
    public void gotoAuthorize(View view) {
        if ("1".equals(type)) {
            // Both scopes use the same request code, and the listener below never reads the code,
            // so either request ends in the same handling.
            easyPermission.requestMediaPermissionImmediately(this, GPCMediaPermissionType.IMAGE_AND_VIDEO,
                    Constant.ACTIVITY_RESULT_CODE.REQUEST_CODE_ASK_PERMISSIONS);
        } else {
            easyPermission.requestMediaPermissionImmediately(this, GPCMediaPermissionType.ONLY_IMAGE,
                    Constant.ACTIVITY_RESULT_CODE.REQUEST_CODE_ASK_PERMISSIONS);
        }

    }

    /**
     * Only a grant changes anything on screen; denial and the other outcomes are just logged, so
     * the prompt stays as it was.
     */
    private GPCEasyPermission easyPermission = new GPCEasyPermission.Builder()
            .requestPermissionResultHandleListener(new OnRequestPermissionResultHandleListener() {
                @Override
                public void onPermissionGranted(Activity activity, int requestCode, List<String> perms) {
                    LogUtils.i(TAG, "onPermissionGranted");
                    // Re-checks access first so the prompt is hidden, then calls refreshData to
                    // load the picker content again.
                    refreshUI();
                    refreshData();
                }

                @Override
                public void onPermissionDenied(Activity activity, int requestCode, List<String> perms) {
                    LogUtils.i(TAG, "onPermissionDenied");
                }

                @Override
                public void onPermissionDeniedAndNoAsked(Activity activity, int requestCode, List<String> perms) {
                    LogUtils.i(TAG, "onPermissionNoAsked");
                }

                @Override
                public void onGotoPermissionSettingPage(Activity activity, int requestCode, List<String> perms) {
                    LogUtils.i(TAG, "onGotoPermissionSettingPage");
                }
            }).build();

    /**
     * 权限回调，交给 SDK 处理
     *
     * @param requestCode  请求码
     * @param permissions  权限
     * @param grantResults 授权结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the raw arrays so the helper can pick which listener method to call.
        easyPermission.handlePermissionResult(this, requestCode, permissions, grantResults);
    }


}
