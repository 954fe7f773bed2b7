/*
 * Supplies default request headers holding the identifier from GPCIdsManager and the guest device
 * id from the data center module.
 */
package com.garbelix.sdk.service.request.general;

import com.garbelix.sdk.GPCIdsManager;
import com.garbelix.sdk.service.network.http.request.HTTPRequestHeadersDelegate;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.util.LogUtils;

import java.util.HashMap;

public class GPCDefaultRequestHeaders implements HTTPRequestHeadersDelegate {
    private final static String TAG = "DefaultRequestHeaders";

    @Override
    public HashMap<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        // If the first lookup throws, the map comes back empty; if the second throws, only
        // x-gpc-uiid is present. Failures are logged, never rethrown.
        try {
            headers.put("x-gpc-uiid", GPCIdsManager.sharedInstance().getUIID());
            String uid = ModulesManager.dataCenterModule().getGuestDeviceId();
            headers.put("x-gpc-udid", uid);
        } catch (Exception e) {
            LogUtils.e(TAG, "", e);
        }
        return headers;
    }
}
