package com.garbelix.sdk.blacklistedword;

import com.garbelix.sdk.error.GPCException;

import java.util.HashMap;
import java.util.Map;

/**
 * The codes that a failed request of the content check becomes: xx01 by default, xx02 when no
 * answer came ("3000"/"4000"), xx03 on an HTTP error status ("6000").
 */
public enum GPCUGCErrorCode {
    UGC_DETECTOR("3812"),
    UGC_GET_USER_POLICY("3811");

    private final String family;

    GPCUGCErrorCode(String family) {
        this.family = family;
    }

    public GPCException generate(GPCException exception) {
        // Built on each call, so the two constants share no state. For example, UGC_DETECTOR turns
        // "4000" into "381202" and any other code into "381201".
        Map<String, String> codes = new HashMap<>();
        codes.put("3000", family + "02");
        codes.put("4000", family + "02");
        codes.put("6000", family + "03");
        return GPCException.createException(exception, codes, family + "01");
    }
}
