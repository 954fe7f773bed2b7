package com.garbelix.operations.migrate.service.request.cgi.builder;

import com.garbelix.operations.migrate.service.helper.prefixengine.RuleType;
import com.garbelix.operations.migrate.service.request.cgi.ServiceRequest;
import com.garbelix.operations.migrate.utils.modules.ModulesManager;

/**
 * A request to a path of the API gateway, over the gateway's prefixes, signed.
 */
public class ServiceRequestAGBuilder extends ServiceRequest.Builder {

    /**
     * The URL builder is looked up from the path under the APIGATEWAY rule of the current
     * configuration, at construction. The value true marks the request for signing.
     */
    public ServiceRequestAGBuilder(String path) {
        super(path, ModulesManager.serviceURLBuilderManager().getServiceURLBuilder(
                ModulesManager.configuration(), RuleType.APIGATEWAY, path), true);
    }
}
