package com.garbelix.sdk.service.request.cgi.builder;

import com.garbelix.sdk.GPCConfigurationManager;
import com.garbelix.sdk.service.helper.prefixengine.RuleType;
import com.garbelix.sdk.service.request.cgi.GPCServiceRequest;
import com.garbelix.sdk.utils.modules.ModulesManager;

/**
 * A request to a path of the API gateway, over the gateway's prefixes, signed.
 */
public class GPCServiceRequestAGBuilder extends GPCServiceRequest.Builder {

    public GPCServiceRequestAGBuilder(String path) {
        // The URL builder is looked up with the configuration current when this builder is made,
        // so later configuration changes do not reach it.
        super(path, ModulesManager.serviceURLBuilderManager().getServiceURLBuilder(
                GPCConfigurationManager.sharedInstance().configuration(), RuleType.APIGATEWAY, path), true);
    }
}
