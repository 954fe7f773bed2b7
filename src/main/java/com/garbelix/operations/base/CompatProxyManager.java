package com.garbelix.operations.base;

import com.garbelix.operations.compact.OperationsCompatProxy;

/**
 * Holds the compat proxy the operations parts read the game and user ids from; until the SDK
 * sets one, both ids are null.
 */
public class CompatProxyManager {

    private static final CompatProxyManager INSTANCE = new CompatProxyManager();

    /**
     * volatile, so a proxy set by initialize on one thread is seen by readers on other threads.
     * This default answers null for both ids.
     */
    private volatile OperationsCompatProxy proxy = new OperationsCompatProxy() {
        @Override
        public String getGameId() {
            return null;
        }

        @Override
        public String getUserId() {
            return null;
        }
    };

    public static CompatProxyManager sharedInstance() {
        return INSTANCE;
    }

    public OperationsCompatProxy getProxy() {
        return proxy;
    }

    /**
     * The new proxy replaces the old one outright; the last call wins.
     */
    public void setProxy(OperationsCompatProxy proxy) {
        this.proxy = proxy;
    }
}
