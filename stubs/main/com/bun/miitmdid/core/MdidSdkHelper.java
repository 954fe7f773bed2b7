// Stand-in for the MSA OAID vendor SDK's MdidSdkHelper: only the members this project calls.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

/**
 * No vendor identifier service runs on this host: every device is unsupported. The listener hears
 * it at once, with no supplier, and the return code says why.
 */
public class MdidSdkHelper {

    /** The vendor's code for "Unsupported device". */
    private static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;

    public static int InitSdk(Context context, boolean flag, IIdentifierListener listener) {
        listener.OnSupport(false, null);
        return INIT_ERROR_DEVICE_NOSUPPORT;
    }
}
