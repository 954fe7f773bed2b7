package com.syvitia.bzbee.magiccarddeluxe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garbelix.operations.OperationsSDK;
import com.garbelix.sdk.push.GPCADMIntentService;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's receiver of Amazon Device Messaging pushes (declared in the manifest): a
 * customer-service push goes to its module, the others are shown by the SDK with the game's small
 * icon and name.
 */
public class ADMIntentService extends GPCADMIntentService {

    public ADMIntentService() {
        super("ADMIntentService");
    }

    @Override
    public void onMessage(Intent message) {
        // getExtras() may be null; an empty bundle lets the copy below run without a check.
        Bundle extras = message.getExtras() == null ? new Bundle() : message.getExtras();
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            // getString gives null for an extra that is not a string, so such a key maps to null.
            data.put(key, extras.getString(key));
        }
        // The operations SDK returns true when it took the push. Only otherwise does the default
        // handling show it.
        if (!OperationsSDK.sharedInstance().didReceiveRemoteNotifications(getApplication(), data,
                notificationIcon(this), notificationTitle(this))) {
            super.onMessage(message);
        }
    }

    @Override
    public int notificationIcon(Context context) {
        return com.fantasyplus.android.newdeckheroes.R.drawable.ic_stat;
    }

    @Override
    public String notificationTitle(Context context) {
        return context.getString(com.fantasyplus.android.newdeckheroes.R.string.app_name);
    }
}
