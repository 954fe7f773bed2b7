// Stand-in for Amazon Device Messaging's ADM: only the members this project calls.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import java.util.UUID;

/**
 * ADM runs only on Amazon devices, so this host does not support it, unless a test has said
 * otherwise with {@link #setSupported(boolean)}. A registration gives the app one id for its
 * install, kept in its data, and hands it to the app's ADM service (the service whose intent
 * filter takes ADM's registration).
 */
public class ADM {

    private static volatile boolean sSupported;

    private final Context context;

    public ADM(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isSupported() {
        return sSupported;
    }

    /** This app instance's registration id, or null before it is registered. */
    public String getRegistrationId() {
        return preferences().getString(ADMMessageHandlerBase.EXTRA_REGISTRATION_ID, null);
    }

    public void startRegister() {
        String registrationId = getRegistrationId();
        if (registrationId == null) {
            registrationId = "amzn1.adm-registration.v3." + UUID.randomUUID().toString().replace("-", "");
            preferences().edit().putString(ADMMessageHandlerBase.EXTRA_REGISTRATION_ID, registrationId).apply();
        }
        Intent registration = new Intent(ADMMessageHandlerBase.ACTION_REGISTRATION).setPackage(context.getPackageName());
        for (ResolveInfo service : context.getPackageManager().queryIntentServices(registration, 0)) {
            context.startService(new Intent(registration)
                    .setClassName(service.serviceInfo.packageName, service.serviceInfo.name)
                    .putExtra(ADMMessageHandlerBase.EXTRA_REGISTRATION_ID, registrationId));
        }
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("com.amazon.device.messaging", Context.MODE_PRIVATE);
    }

    /** For tests: whether this host supports ADM. */
    public static void setSupported(boolean supported) {
        sSupported = supported;
    }
}
