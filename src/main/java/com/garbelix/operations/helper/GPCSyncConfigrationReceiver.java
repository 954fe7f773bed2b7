package com.garbelix.operations.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.garbelix.operations.migrate.notification.Notification;
import com.garbelix.operations.migrate.utils.modules.ModulesManager;
import com.garbelix.operations.utils.LogUtils;

/**
 * Receives the configuration the main SDK relays and posts it, as a GPCSyncConfigration, under
 * "GPC_APIGATEWAY_CONFIGRATION_SYNCHRONIZE_V" + its version (e.g. "..._V1").
 */
public class GPCSyncConfigrationReceiver extends BroadcastReceiver {

    private static final String TAG = "GPCSyncConfigrationReceiver";
    public static final String ACTION = "GPC_APIGATEWAY_CONFIGRATION_SYNCHRONIZE";

    /**
     * The main SDK sends the broadcast to this app's package only, so the receiver is not
     * exported. Before Android 13 only a sender that holds this app's signature permission is heard.
     */
    public static void register(Context context, GPCSyncConfigrationReceiver receiver) {
        IntentFilter filter = new IntentFilter(ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter,
                    context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        GPCSyncConfigration configration = GPCSyncConfigration.create(intent.getStringExtra("data"));
        if (configration == null) {
            return;
        }
        LogUtils.d(TAG, "sync configration v" + configration.getVersion());
        ModulesManager.notificationCenter().postNotification(
                new Notification(ACTION + "_V" + configration.getVersion(), configration));
    }
}
