package com.garbelix.operations.migrate.utils.factory;

import com.garbelix.operations.migrate.service.request.general.ILegacyServiceClient;
import com.garbelix.operations.migrate.service.request.general.LegacyServiceClient;

/**
 * Makes the service clients.
 */
public class ServiceFactory {

    /**
     * A new legacy client (with its own HTTP client) each time.
     */
    public ILegacyServiceClient createService() {
        return new LegacyServiceClient();
    }
}
