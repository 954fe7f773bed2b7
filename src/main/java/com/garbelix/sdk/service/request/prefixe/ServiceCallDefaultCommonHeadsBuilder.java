package com.garbelix.sdk.service.request.prefixe;

import com.garbelix.util.HttpParamsSigner;

import java.util.HashMap;
import java.util.Map;

/**
 * The legacy services' common heads: who calls (app id and service URL id), with which version,
 * when, and a sign over the resource, the parameters and these values.
 */
public class ServiceCallDefaultCommonHeadsBuilder implements IServiceCallCommonHeadsBuilder {

    private final String appId;
    private final String urlId;
    private final String version;

    public ServiceCallDefaultCommonHeadsBuilder(String appId, String urlId, String version) {
        this.appId = appId;
        this.urlId = urlId;
        this.version = version;
    }

    /**
     * The sign is HttpParamsSigner's over the parameters plus resource, app_id, url_id, version
     * and timestamp (seconds).
     */
    @Override
    public Map<String, String> build(String resource, Map<String, String> params) {
        // Taken once in seconds, since the signed value and the x-gpc-timestamp head must be
        // equal.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // A copy, so the caller's params map is not changed; null params sign only the fixed
        // values.
        Map<String, String> signed = new HashMap<>();
        if (params != null) {
            signed.putAll(params);
        }
        // Put after the params, so a param named resource, app_id, url_id, version or timestamp is
        // overwritten. A null resource is signed as "".
        signed.put("resource", resource == null ? "" : resource);
        signed.put("app_id", appId);
        signed.put("url_id", urlId);
        signed.put("version", version);
        signed.put("timestamp", timestamp);

        Map<String, String> heads = new HashMap<>();
        heads.put("x-gpc-app-id", appId);
        heads.put("x-gpc-url-id", urlId);
        heads.put("x-gpc-version", version);
        heads.put("x-gpc-timestamp", timestamp);
        heads.put("x-gpc-sign", new HttpParamsSigner().signByOrderAsc(signed));
        return heads;
    }
}
