package com.garbelix.sdk.service.request.cgi.builder;

import com.garbelix.sdk.service.helper.prefixengine.LinkInfo;
import com.garbelix.sdk.service.request.cgi.GPCServiceRequest;
import com.garbelix.sdk.utils.common.GPCServiceURLBuilder;
import com.garbelix.sdk.utils.modules.ModulesManager;

import java.util.Collections;

/**
 * A request to a path of the user management service (the family's "ums" general server),
 * sent with the identity headers, unsigned.
 */
public class GPCServiceRequestUMSBuilder extends GPCServiceRequest.Builder {

    public GPCServiceRequestUMSBuilder(String path) {
        // false keeps these requests off the API gateway's signing.
        super(path, umsURLBuilder(), false);
    }

    private static GPCServiceURLBuilder umsURLBuilder() {
        // A single prefix, so there is no other link to fail over to.
        GPCServiceURLBuilder urlBuilder = new GPCServiceURLBuilder();
        urlBuilder.setPrefixes(Collections.singletonList(
                new LinkInfo(ModulesManager.getLocalConfigManager().getGeneralUrl("ums").URL())));
        return urlBuilder;
    }
}
