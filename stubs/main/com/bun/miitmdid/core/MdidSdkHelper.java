// Stand-in for the MSA OAID vendor SDK's MdidSdkHelper: only the members this project calls.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

/**
 * No vendor identifier service runs on this host: every device is unsupported, which is told
 * through the return code alone, and the listener is never called.
 */
public class MdidSdkHelper {

    /** The vendor's code for "Unsupported device". */
    private static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;

    public static int InitSdk(Context context, boolean flag, IIdentifierListener listener) {
        return INIT_ERROR_DEVICE_NOSUPPORT;
    }
}
