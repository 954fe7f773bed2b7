package com.garbelix.sdk.error;

import java.util.HashMap;
import java.util.Map;

/**
 * For each account call, the code that a transport failure of the call becomes, keyed by the
 * transport code (see GPCException.createException): "3000"/"4000" (the request could not be
 * made or failed on the way) and "6000" (an HTTP error status). Codes not listed take the call's
 * default.
 */
public class GPCErrorCodeMaps {

    /** guest login (access_token/guest) */
    public static final Map<String, String> GUEST_LOGIN_CODE_MAP = codeMap("110202", "110203");

    /** third-party login (access_token/platform) */
    public static final Map<String, String> THIRD_PARTY_ACCOUNT_LOGIN_CODE_MAP = codeMap("110402", "110403");

    /** third-party bind check (binding/platform) */
    public static final Map<String, String> CHECK_THIRDPARTY_ACCOUNT_BIND_STATE_CODE_MAP = codeMap("110502", "110503");

    /** device bind check (binding/guest) */
    public static final Map<String, String> CHECK_DEVICE_BIND_STATE_CODE_MAP = codeMap("110602", "110603");

    /** guest creation (member/guest) */
    public static final Map<String, String> CREATE_AND_LOGIN_WITH_DEVICE_CODE_MAP = codeMap("110902", "110903");

    /** third-party creation (member/platform) */
    public static final Map<String, String> CREATE_AND_LOGIN_WITH_THIRDPARTY_CODE_MAP = codeMap("111202", "111203");

    /** binding list (member/binding) */
    public static final Map<String, String> REQUEST_BINDING_PROFILE_CODE_MAP = codeMap("111502", "111503");

    /** access key check (access_token/get) */
    public static final Map<String, String> REQUEST_VERIFY_ACCESS_KEY_CODE_MAP = codeMap("111902", "111903");

    /** binding to a third-party account (binding/with_platform) */
    public static final Map<String, String> BIND_THIRDPARTY_ACCOUNT_CODE_MAP = codeMap("111407", "111408");

    /** web SSO token (sso_token) */
    public static final Map<String, String> REQUEST_SSO_TOKEN_MAP = codeMap("115002", "115003");

    /**
     * Each constant gets a new map, so no two of them share one. Only three transport codes are
     * keys; for any other code, get returns null and the caller uses its default.
     */
    private static Map<String, String> codeMap(String requestFailedCode, String httpErrorCode) {
        Map<String, String> map = new HashMap<>();
        // "3000" and "4000" both mean the request did not get a response, so they map to the same
        // code, e.g. guest login gives "110202" for either.
        map.put("3000", requestFailedCode);
        map.put("4000", requestFailedCode);
        map.put("6000", httpErrorCode);
        return map;
    }
}
