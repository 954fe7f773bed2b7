// Stand-in for Amazon Device Messaging's ADMMessageHandlerBase: only the members this project calls.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

/**
 * The app's ADM receiver service. ADM starts it with a registration (the new id in the extra
 * "registration_id"), handed to onRegistered; every other intent it is started with is a message.
 */
public abstract class ADMMessageHandlerBase extends IntentService {

    /** The action of the intent that hands the app its registration id. */
    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String EXTRA_REGISTRATION_ID = "registration_id";

    public ADMMessageHandlerBase(String className) {
        super(className);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only registrations and messages are dispatched here. onUnregistered and
        // onRegistrationError are never called in this stub, though ADM itself calls them.
        if (intent != null && ACTION_REGISTRATION.equals(intent.getAction())) {
            onRegistered(intent.getStringExtra(EXTRA_REGISTRATION_ID));
        } else if (intent != null) {
            onMessage(intent);
        }
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);

    protected abstract void onRegistrationError(String errorId);
}
