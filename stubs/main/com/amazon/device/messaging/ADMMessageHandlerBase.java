// Stand-in for Amazon Device Messaging's ADMMessageHandlerBase: only the members this project calls.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

/**
 * The app's ADM receiver service. ADM itself is not on this host, so no registration changes come
 * from it: every intent the service is started with is a message.
 */
public abstract class ADMMessageHandlerBase extends IntentService {

    public ADMMessageHandlerBase(String className) {
        super(className);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            onMessage(intent);
        }
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);

    protected abstract void onRegistrationError(String errorId);
}
