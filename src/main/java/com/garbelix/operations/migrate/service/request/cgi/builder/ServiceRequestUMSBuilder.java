/*
 * Builds unsigned requests whose only prefix is the family's general URL for "ums", so ServiceCall
 * sends them through a plain HTTPClientImpl with that single address to try.
 */
package com.garbelix.operations.migrate.service.request.cgi.builder;

import com.garbelix.operations.migrate.service.helper.prefixengine.LinkInfo;
import com.garbelix.operations.migrate.service.request.cgi.ServiceRequest;
import com.garbelix.operations.migrate.utils.common.ServiceURLBuilder;
import com.garbelix.operations.migrate.utils.modules.ModulesManager;

import java.util.Collections;

/**
 * A request to a path of the user management service (the family's "ums" general server),
 * unsigned.
 */
public class ServiceRequestUMSBuilder extends ServiceRequest.Builder {

    public ServiceRequestUMSBuilder(String path) {
        super(path, umsURLBuilder(), false);
    }

    /**
     * A new builder is made for each request, and its list holds exactly one LinkInfo read from
     * the family URL manager at construction time, so a later change of that URL reaches only
     * requests built afterwards.
     */
    private static ServiceURLBuilder umsURLBuilder() {
        ServiceURLBuilder urlBuilder = new ServiceURLBuilder();
        urlBuilder.setPrefixes(Collections.singletonList(
                new LinkInfo(ModulesManager.getFamilyUrlManager().getGeneralUrl("ums").URL())));
        return urlBuilder;
    }
}
