// Stand-in for Amazon Device Messaging's ADM: only the members this project calls.
package com.amazon.device.messaging;

import android.content.Context;

/**
 * ADM runs only on Amazon devices, so this host does not support it, unless a test has said
 * otherwise with {@link #setSupported(boolean)}. A registration asked for is recorded; its id is
 * the one a test has set with {@link #setRegistrationId(String)} (ADM would hand a new id to the
 * app's ADM service).
 */
public class ADM {

    private static volatile boolean sSupported;
    private static volatile String sRegistrationId;
    private static volatile int sRegisterCalls;

    public ADM(Context context) {
    }

    public boolean isSupported() {
        return sSupported;
    }

    /** This app instance's registration id, or null before it is registered. */
    public String getRegistrationId() {
        return sRegistrationId;
    }

    public void startRegister() {
        sRegisterCalls++;
    }

    /** For tests: whether this host supports ADM. */
    public static void setSupported(boolean supported) {
        sSupported = supported;
    }

    /** For tests: the registration id ADM has given this app instance; null for none. */
    public static void setRegistrationId(String registrationId) {
        sRegistrationId = registrationId;
    }

    /** How many registrations were asked for. */
    public static int registerCalls() {
        return sRegisterCalls;
    }
}
