/*
 * Looks up the client's current region by fetching locale.json from the base URL configured under
 * "client-region" and reading its "region" string. Both getCurrentRegion overloads handle the
 * reply the same way; the second only passes a timeout and retry count to the request. Request
 * failures go through GPCException.createException with the regionCodes table and fallback code
 * "350104". A body that is not JSON, or has no "region", gives "350105". The listener gets either
 * a region with a none-exception or an exception with null.
 */
package com.garbelix.sdk.misc;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.risk.service.OnCurrentRegionListener;
import com.garbelix.sdk.risk.service.RiskService;
import com.garbelix.sdk.service.request.general.ILegacyServiceClient;
import com.garbelix.sdk.utils.factory.Factory;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.sdk.utils.modules.matcher.IURLMatcher;
import com.garbelix.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RiskServiceImpl implements RiskService {

    /**
     * Static table passed to GPCException.createException on every request failure; it is filled
     * once in the static initializer and shared by all instances.
     */
    public static final Map<String, String> regionCodes;
    public static final String TAG = "RiskServiceImpl";

    static {
        regionCodes = new HashMap<>();
        regionCodes.put("3000", "350102");
        regionCodes.put("4000", "350102");
        regionCodes.put("6000", "350103");
    }

    public ILegacyServiceClient serviceClient;
    public final IURLMatcher regionUrlMatcher;
    public RiskServiceImpl() {
        // The client and the URL matcher are resolved once here and reused by every request from
        // this instance.
        serviceClient = Factory.serviceFactory().createService();
        regionUrlMatcher = ModulesManager.getLocalConfigManager().getGeneralUrl("client-region");
    }

    @Override
    public void getCurrentRegion(final OnCurrentRegionListener listener) {
        // URL() is read again on each call, so the base address comes from the matcher at request
        // time.
        String url = regionUrlMatcher.URL() + "/locale.json";
        serviceClient.getRequest(url, null, null, new ILegacyServiceClient.GeneralRequestListener() {
            @Override
            public void onGeneralRequestFinished(GPCException exception, Integer response, String responseString) {
                if (exception.isOccurred()) {
                    listener.onComplete(GPCException.createException(exception, regionCodes, "350104"), null);
                    return;
                }
                try {
                    JSONObject json = new JSONObject(responseString);
                    // getString throws JSONException when "region" is absent, so a missing key is
                    // reported as 350105 just like malformed JSON.
                    String region = json.getString("region");
                    listener.onComplete(GPCException.noneException(), region);
                } catch (JSONException e) {
                    LogUtils.e(TAG, "", e);
                    listener.onComplete(GPCException.exception("350105"), null);
                }
            }
        });
    }

    @Override
    public void getCurrentRegion(int timeOut, int retries, final OnCurrentRegionListener listener) {
        String url = regionUrlMatcher.URL() + "/locale.json";
        serviceClient.getRequest(url, null, timeOut, retries, null, new ILegacyServiceClient.GeneralRequestListener() {
            @Override
            public void onGeneralRequestFinished(GPCException exception, Integer response, String responseString) {
                if (exception.isOccurred()) {
                    listener.onComplete(GPCException.createException(exception, regionCodes, "350104"), null);
                    return;
                }
                try {
                    JSONObject json = new JSONObject(responseString);
                    String region = json.getString("region");
                    listener.onComplete(GPCException.noneException(), region);
                } catch (JSONException e) {
                    LogUtils.e(TAG, "", e);
                    listener.onComplete(GPCException.exception("350105"), null);
                }
            }
        });
    }
}
