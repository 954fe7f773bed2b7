/*
 * Requests read access to the user's media, choosing the permission set by Android version.
 * requestPermission reports a grant at once if the whole group is already held. Otherwise it shows
 * either the configured default dialog or the app's custom media UI; a positive answer leads to
 * the base class's system request, and a negative one is reported as a denial. The overridden
 * permissionGranted, permissionDenied and permissionNoAsked callbacks forward to the shared
 * listener, and the no-asked path first offers a route to the app's settings page.
 */
package com.garbelix.sdk.permision.impl;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;

import com.garbelix.sdk.permision.listener.OnPermissionCustomUIOperationListener;
import com.garbelix.sdk.permision.listener.OnPermissionDialogClickListener;

import java.util.Arrays;
import java.util.List;

public class GPCMediaPermission extends GPCPermission {

    /**
     * On API 33 (TIRAMISU) and above, images and video are requested as two separate permissions;
     * earlier versions use the single external storage read permission. A new array is built on
     * each call.
     */
    private String[] getReadMediaPermissionGroup() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            return new String[] {
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO,
            };
        }
        return new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
    }

    private void requestReadMediaPermission(Activity activity, int requestCode) {
        requestPermission(activity, requestCode, getReadMediaPermissionGroup());
    }

    /**
     * All permissions in the group are checked together through the base class hasPermission.
     */
    public boolean hasReadMediaPermission(Activity activity) {
        String[] permissions = getReadMediaPermissionGroup();
        if (permissions.length > 0) {
            return hasPermission(activity, permissions);
        }
        return true;
    }

    /**
     * 授权拒绝
     */
    @Override
    public void permissionDenied(Activity activity, int requestCode, List<String> deniedPermissionList) {
        // Without a listener, the outcome is dropped with no other effect.
        if (listener != null) {
            listener.onPermissionDenied(activity, requestCode, deniedPermissionList);
        }
    }

    /**
     * 授权通过
     */
    @Override
    public void permissionGranted(Activity activity, int requestCode, List<String> permissionList) {
        if (listener != null) {
            listener.onPermissionGranted(activity, requestCode, permissionList);
        }
    }

    /**
     * 授权拒绝，单独出现于：未授权 且 拒绝且不再询问
     */
    @Override
    public void permissionNoAsked(final Activity activity, final int requestCode, final List<String> deniedPermissionList) {
        // Reached when the system will no longer show its own prompt, so the only route left is
        // the app's settings page.
        if (configuration.isDefaultUI()) {
            showDialog(activity, configuration.getMediaNoAskedDialog(), new OnPermissionDialogClickListener() {
                @Override
                public void positiveButtonClick(DialogInterface dialog) {
                    // The listener learns only that settings were opened; whether the user granted
                    // anything there is unknown at this point.
                    gotoAppPermissionSettingPage(activity);
                    if (listener != null) {
                        listener.onGotoPermissionSettingPage(activity, requestCode, deniedPermissionList);
                    }
                }

                @Override
                public void negativeButtonClick(DialogInterface dialog) {
                    if (listener != null) {
                        listener.onPermissionDeniedAndNoAsked(activity, requestCode, deniedPermissionList);
                    }

                }
            });
        } else {
            OnPermissionCustomUIOperationListener operationListener = new OnPermissionCustomUIOperationListener() {
                @Override
                public void onPositiveClick() {
                    gotoAppPermissionSettingPage(activity);
                    if (listener != null) {
                        listener.onGotoPermissionSettingPage(activity, requestCode, deniedPermissionList);
                    }
                }

                @Override
                public void onNegativeClick() {
                    if (listener != null) {
                        listener.onPermissionDeniedAndNoAsked(activity, requestCode, deniedPermissionList);
                    }
                }
            };

            // With the custom UI mode but no custom media UI configured, nothing is shown and the
            // listener is never called.
            if (configuration.getPermissionCustomMediaUI() != null) {
                configuration.getPermissionCustomMediaUI().showNoAskedMediaUI(operationListener);
            }
        }
    }

    public void requestPermission(final Activity activity, final int requestCode) {
        if (hasReadMediaPermission(activity)) {
            // The full group is reported, e.g. both image and video permissions on API 33 and
            // above.
            permissionGranted(activity, requestCode, Arrays.asList(getReadMediaPermissionGroup()));
        } else {
            if (configuration.isDefaultUI()) {
                showDialog(activity, configuration.getMediaRequestDialog(), new OnPermissionDialogClickListener() {
                    @Override
                    public void positiveButtonClick(DialogInterface dialog) {
                        // This only starts the system request; its outcome arrives later through
                        // the overridden callbacks.
                        requestReadMediaPermission(activity, requestCode);
                    }

                    @Override
                    public void negativeButtonClick(DialogInterface dialog) {
                        // Declining the app's own prompt is reported like a system denial, with
                        // the whole group as the denied list, and no system request is made.
                        permissionDenied(activity, requestCode, Arrays.asList(getReadMediaPermissionGroup()));
                    }
                });
            } else {
                OnPermissionCustomUIOperationListener operationListener = new OnPermissionCustomUIOperationListener() {
                    @Override
                    public void onPositiveClick() {
                        requestReadMediaPermission(activity, requestCode);
                    }

                    @Override
                    public void onNegativeClick() {
                        permissionDenied(activity, requestCode, Arrays.asList(getReadMediaPermissionGroup()));
                    }
                };
                // If no custom media UI is configured, nothing is shown and no callback fires.
                if (configuration.getPermissionCustomMediaUI() != null) {
                    configuration.getPermissionCustomMediaUI().showRequestMediaUI(operationListener);
                }
            }
        }
    }
}
