/*
 * Requests Android runtime permissions, sorts the system's answer into granted, permanently
 * refused and ordinarily refused groups, and hands one group to a subclass through one of three
 * abstract callbacks. requestPermission records the request code. handlePermissionResult takes the
 * arguments of an activity's permission result and acts only when that code matches. The class can
 * also open the app's system details page, where a refused permission can still be granted, and
 * show a two-button alert dialog from the SDK layout, laid out right to left for the ARB locale.
 * The listener and UI configuration are only stored, in protected fields that subclasses can read.
 */
package com.garbelix.sdk.permision.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garbelix.sdk.R;
import com.garbelix.sdk.i18n.GPCI18NHelper;
import com.garbelix.sdk.i18n.GPCI18NItem;
import com.garbelix.sdk.permision.listener.OnPermissionDialogClickListener;
import com.garbelix.sdk.permision.listener.OnRequestPermissionResultHandleListener;
import com.garbelix.sdk.permision.ui.GPCPermissionDialogInfo;
import com.garbelix.sdk.permision.ui.GPCPermissionUIConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 权限申请的具体实现
 *
 */
public abstract class GPCPermission {

    private static final String TAG = "GPCPermission";

    //请求码
    protected int requestCode = -1;

    //权限请求的监听器
    protected OnRequestPermissionResultHandleListener listener;

    //UI配置
    protected GPCPermissionUIConfiguration configuration;

    /**
     * 跳转至应用权限设置页面
     */
    public void gotoAppPermissionSettingPage(Context context) {
        try {
            // The manufacturer is only logged; every device is sent to the same default details
            // page.
            String manufacturer = Build.MANUFACTURER;
            String packageName = context.getPackageName();
            Log.i(TAG, "gotoAppPermissionSettingPage --- manufacturer : ${manufacturer}");
            gotoDefaultAppPermissionSettingPage(context, packageName);
        } catch (Exception e) {
            // Any failure is logged and swallowed, so the caller gets no signal that the page did
            // not open.
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * 默认跳转至应用权限设置页面
     */
    public void gotoDefaultAppPermissionSettingPage(Context context, String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The details-settings action needs a "package:<packageName>" URI to know which app's page
        // to open.
        Uri uri = Uri.fromParts("package", packageName, null);
        intent.setData(uri);
        try {
            // If no activity can handle the intent or the start fails, the error is only logged.
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * 处理权限授权的结果
     */
    public void handlePermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Results whose code differs from the last requested one are ignored with no callback, so
        // a host can forward every permission result here.
        if (this.requestCode == requestCode) {
            // Empty arrays, as the system delivers when the request was interrupted, end handling
            // with no callback at all.
            if (permissions == null || permissions.length == 0) {
                return;
            }
            if (grantResults == null || grantResults.length == 0) {
                return;
            }
            List<String> granteds = new ArrayList<>();
            List<String> denieds = new ArrayList<>();
            List<String> noAskeds = new ArrayList<>();
            // Pairs each result with the permission at the same index; the loop runs over
            // grantResults, so permissions must be at least that long.
            for (int i = 0; i < grantResults.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    granteds.add(permission);
                } else {
                    // A refusal with no rationale to show is treated as "do not ask again", which
                    // only the settings page can undo.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                        noAskeds.add(permission);
                    } else {
                        denieds.add(permission);
                    }
                }
            }
            // Example: results granted, refused with rationale, refused without rationale give a
            // granted count of 1, below 3. The third permission alone goes to permissionNoAsked,
            // so the second refusal is never reported. permissionDenied runs only when no refusal
            // is in the no-ask group.
            if (granteds.size() == permissions.length) {
                // Receives the whole requested array as a list, not the collected granted list.
                permissionGranted(activity, requestCode, Arrays.asList(permissions));
            } else {
                if (!noAskeds.isEmpty()) {
                    permissionNoAsked(activity, requestCode, noAskeds);
                } else {
                    permissionDenied(activity, requestCode, denieds);
                }
            }
        }
    }

    /**
     * 当无该权限时回调
     */
    public abstract void permissionDenied(Activity activity, int requestCode, List<String> permission);

    /**
     * 当该权限未被询问，被拒绝服务时回调
     */
    public abstract void permissionNoAsked(Activity activity, int requestCode, List<String> permission);

    /**
     * 当获得该权限时回调
     */
    public abstract void permissionGranted(Activity activity, int requestCode, List<String> permission);

    /**
     * 检测权限
     */
    public boolean hasPermission(Context context, String... permissions) {
        // A null array gives false, while an empty array gives true, since the loop then finds
        // nothing denied.
        if (permissions == null)
            return false;
        for (String permission : permissions) {
            // Stops at the first permission reported as denied.
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 请求多项权限
     */
    public void requestPermission(Activity activity, int requestCode, String... permissions) {
        // An empty request neither calls the system nor changes the stored request code.
        if (permissions == null || permissions.length == 0) {
            return;
        }
        // Stored before the request so the result can be matched. A newer request replaces it, and
        // the answer to an older one still pending is then ignored.
        this.requestCode = requestCode;
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * 设置请求权限结果Listener
     */
    public void setRequestPermissionResultHandleListener(OnRequestPermissionResultHandleListener listener) {
        this.listener = listener;
    }

    /**
     * 设置权限UI配置
     */
    public void setUIConfiguration(GPCPermissionUIConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Shows the info's title, message and button texts, with each null text shown as empty. A null
     * info shows nothing, and listener must not be null because both click handlers call it
     * without a check.
     */
    public void showDialog(Activity activity,GPCPermissionDialogInfo info,OnPermissionDialogClickListener listener)
    {
        if(info == null) return;
        String title = info.getTitle() == null ? "" : info.getTitle();
        String message = info.getMessage() == null ? "" : info.getMessage();
        String negativeButtonTitle = info.getNegativeBtnText() == null ? "" : info.getNegativeBtnText();
        String positiveButtonTitle = info.getPositiveBtnText() == null ? "" : info.getPositiveBtnText();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = LayoutInflater.from(activity)
                .inflate(R.layout.gpc_a_dialog_alert_view, null);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        TextView tvContent = view.findViewById(R.id.tv_content);
        TextView tvPositive = view.findViewById(R.id.tv_positive);
        TextView tvNegative = view.findViewById(R.id.tv_negative);
        // Both buttons get the same gray ripple background drawable.
        tvNegative.setBackground(activity.getDrawable(R.drawable.gpc_a_bg_ripple_gray_bg_white));
        tvPositive.setBackground(activity.getDrawable(R.drawable.gpc_a_bg_ripple_gray_bg_white));
        tvTitle.setText(title);
        tvContent.setText(message);
        tvNegative.setText(negativeButtonTitle);
        tvPositive.setText(positiveButtonTitle);
        builder.setView(view);
        // Created before the click handlers are set because they capture this dialog to dismiss
        // it.
        AlertDialog alertDialog = builder.create();
        // Dismisses first, then reports the click with the now-closed dialog.
        tvNegative.setOnClickListener(v -> {
            alertDialog.dismiss();
            listener.negativeButtonClick(alertDialog);
        });
        tvPositive.setOnClickListener(v -> {
            alertDialog.dismiss();
            listener.positiveButtonClick(alertDialog);
        });
        // Only the ARB locale gets right-to-left layout and text; every other locale is forced
        // left to right on the dialog's decor view.
        if(GPCI18NHelper.getCurrentI18NItem().getLocale().equals(GPCI18NItem.ARB.getLocale()))
        {
            alertDialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            alertDialog.getWindow().getDecorView().setTextDirection(View.TEXT_DIRECTION_RTL);
        }else
        {
            alertDialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            alertDialog.getWindow().getDecorView().setTextDirection(View.TEXT_DIRECTION_LTR);
        }
        // Outside touches do not close the dialog, but the back key can still cancel it, and then
        // neither listener callback runs.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

    }
}
