package com.garbelix.operations.migrate.utils.factory;

/**
 * Hands out the factories of the operations SDK.
 */
public class Factory {

    /**
     * One service factory for the process; every caller gets this same instance.
     */
    private static final ServiceFactory sServiceFactory = new ServiceFactory();

    public static ServiceFactory serviceFactory() {
        return sServiceFactory;
    }
}
