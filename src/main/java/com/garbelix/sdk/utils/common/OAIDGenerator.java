package com.garbelix.sdk.utils.common;

import android.content.Context;

/**
 * Makes the device's OAID (the open anonymous device id of Chinese Android devices).
 */
public interface OAIDGenerator {
    /**
     * The OAID, or null when the device gives none.
     */
    String generate(Context ctx);
}
