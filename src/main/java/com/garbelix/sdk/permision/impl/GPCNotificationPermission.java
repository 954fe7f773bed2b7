/*
 * Requests permission to post notifications and remembers across launches how the user has
 * answered. Two SharedPreferences flags stage permissionNoAsked: one is set when the user
 * declines, the other the first time the no-asked path runs; together they move the response from
 * a plain denial, to a silent no-asked callback, to a dialog or custom UI that leads to settings.
 * requestPermission clears both flags once the permission is held, so the staging starts over if
 * it is later revoked. Below API 33 the group is empty and the permission counts as granted.
 */
package com.garbelix.sdk.permision.impl;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;

import com.garbelix.sdk.permision.listener.OnPermissionCustomUIOperationListener;
import com.garbelix.sdk.permision.listener.OnPermissionDialogClickListener;

import java.util.Arrays;
import java.util.List;

public class GPCNotificationPermission extends GPCPermission {

    private static final String TAG = "GPCNotificationPermission";

    public static final int REQUEST_NOTIFICATION_PERMISSION = 0x1010;

    /**
     * Private preference file for the two flags below; both read as false when absent.
     */
    private final String KEY_SP_NAME_NOTIFICATION = "gpc-notification";
    private final String KEY_NOTIFICATION_NO_ASKED_DIALOG_TRIGGER = "key_notification_no_asked_dialog_trigger";
    private final String KEY_NOTIFICATION_PERMISSION_DENIED = "key_notification_permission_denied";

    private String[] getNotificationPermissionGroup() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.POST_NOTIFICATIONS};
        }
        // Before API 33 there is no runtime notification permission to ask for, so the group is
        // empty.
        return new String[]{};
    }

    private void requestNotificationPermission(Activity activity, int requestCode) {
        requestPermission(activity, requestCode, getNotificationPermissionGroup());
    }

    /**
     * An empty group means nothing to ask for, so older versions always report the permission as
     * held.
     */
    public boolean hasNotificationPermission(Activity activity) {
        String[] permissions = getNotificationPermissionGroup();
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
        // Records a refusal so a later permissionNoAsked call moves past its first stage; commit
        // writes synchronously before the listener runs. The flag is written only when a listener
        // is set.
        if (listener != null) {
            SharedPreferences shared = activity.getSharedPreferences(KEY_SP_NAME_NOTIFICATION, Context.MODE_PRIVATE);
            shared.edit().putBoolean(KEY_NOTIFICATION_PERMISSION_DENIED, true).commit();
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
     * 通知授权拒绝，单独出现于    未授权 且 拒绝且不再询问
     */
    @Override
    public void permissionNoAsked(final Activity activity, final int requestCode, final List<String> deniedPermissionList) {
        // The pair of flags picks one of three stages. Example: a refusal sets denied to true; the
        // next no-asked call sets the trigger and reports denied-and-no-asked; every call after
        // that shows the dialog or custom UI.
        SharedPreferences shared = activity.getSharedPreferences(KEY_SP_NAME_NOTIFICATION, Context.MODE_PRIVATE);
        boolean hasNoAskedDialogBeenTriggered = shared.getBoolean(KEY_NOTIFICATION_NO_ASKED_DIALOG_TRIGGER, false);
        boolean hasPermissionDenied = shared.getBoolean(KEY_NOTIFICATION_PERMISSION_DENIED, false);

        if (!hasPermissionDenied) {
            // 从未记录过拒绝，按普通拒绝回调
            if (listener != null) {
                // This calls the listener directly, not permissionDenied, so the denied flag stays
                // false and later no-asked calls keep landing here until permissionDenied records
                // a refusal.
                listener.onPermissionDenied(activity, requestCode, deniedPermissionList);
            }
            return;
        }

        if (!hasNoAskedDialogBeenTriggered) {
            // 第一次走到permissionNoAsked分支，设置标志位，回调onPermissionDeniedAndNoAsked
            shared.edit().putBoolean(KEY_NOTIFICATION_NO_ASKED_DIALOG_TRIGGER, true).commit();
            if (listener != null) {
                listener.onPermissionDeniedAndNoAsked(activity, requestCode, deniedPermissionList);
            }
            return;
        }

        if (configuration.isDefaultUI()) {
            // With the default UI but the no-asked dialog disabled, the third stage sends the same
            // callback as the second, with no dialog.
            if (configuration.isNoAskedNotificationUIEnable()) {
                showDialog(activity, configuration.getNotificationNoAskedDialog(), new OnPermissionDialogClickListener() {
                    @Override
                    public void positiveButtonClick(DialogInterface dialog) {
                        // The listener only learns that settings were opened; the grant state
                        // afterwards is unknown here.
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
            } else if (listener != null) {
                listener.onPermissionDeniedAndNoAsked(activity, requestCode, deniedPermissionList);
            }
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

            // With the custom UI mode but no custom notification UI configured, nothing is shown
            // and the listener is not called.
            if (configuration.getPermissionCustomNotificationUI() != null) {
                configuration.getPermissionCustomNotificationUI().showNoAskedNotificationUI(operationListener);
            }
        }
    }

    public void requestPermission(final Activity activity, final int requestCode) {
        if (hasNotificationPermission(activity)) {
            SharedPreferences shared = activity.getSharedPreferences(KEY_SP_NAME_NOTIFICATION, Context.MODE_PRIVATE);
            // Clearing both flags makes a later revocation start again from the first stage; each
            // flag gets its own synchronous commit.
            shared.edit().putBoolean(KEY_NOTIFICATION_NO_ASKED_DIALOG_TRIGGER, false).commit();
            shared.edit().putBoolean(KEY_NOTIFICATION_PERMISSION_DENIED, false).commit();
            // On older versions the group is empty, so the listener receives an empty list.
            permissionGranted(activity, requestCode, Arrays.asList(getNotificationPermissionGroup()));
        } else {
            if (configuration.isDefaultUI()) {
                showDialog(activity, configuration.getNotificationRequestDialog(), new OnPermissionDialogClickListener() {
                    @Override
                    public void positiveButtonClick(DialogInterface dialog) {
                        requestNotificationPermission(activity, requestCode);
                    }

                    @Override
                    public void negativeButtonClick(DialogInterface dialog) {
                        // Declining the app's own prompt goes through permissionDenied, which also
                        // records the refusal flag when a listener is set.
                        permissionDenied(activity, requestCode, Arrays.asList(getNotificationPermissionGroup()));
                    }
                });
            } else {
                OnPermissionCustomUIOperationListener operationListener = new OnPermissionCustomUIOperationListener() {
                    @Override
                    public void onPositiveClick() {
                        requestNotificationPermission(activity, requestCode);
                    }

                    @Override
                    public void onNegativeClick() {
                        permissionDenied(activity, requestCode, Arrays.asList(getNotificationPermissionGroup()));
                    }
                };
                // If no custom notification UI is configured, nothing is shown and no callback
                // fires.
                if (configuration.getPermissionCustomNotificationUI() != null) {
                    configuration.getPermissionCustomNotificationUI().showRequestNotificationUI(operationListener);
                }
            }
        }
    }
}
