package com.garbelix.operations.migrate.error;

import java.util.HashMap;
import java.util.Map;

/**
 * For each call, the code that a transport failure of the call becomes, keyed by the transport
 * code (see GPCException.createException): "3000"/"4000" (the request could not be made or failed
 * on the way) and "6000" (an HTTP error status). Codes not listed take the call's default.
 */
public class ErrorCodeMaps {

    /** web SSO token (sso_token) */
    public static final Map<String, String> REQUEST_SSO_TOKEN_MAP = codeMap("115002", "115003");

    /**
     * Both "3000" and "4000" mean no answer, so they share one code. For example,
     * REQUEST_SSO_TOKEN_MAP sends them to "115002" and "6000" to "115003".
     */
    private static Map<String, String> codeMap(String requestFailedCode, String httpErrorCode) {
        Map<String, String> map = new HashMap<>();
        map.put("3000", requestFailedCode);
        map.put("4000", requestFailedCode);
        map.put("6000", httpErrorCode);
        return map;
    }
}
