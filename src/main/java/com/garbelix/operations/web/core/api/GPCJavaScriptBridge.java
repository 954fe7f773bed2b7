package com.garbelix.operations.web.core.api;

import java.util.HashMap;

/**
 * A named, versioned set of handlers that JS can call by handler name.
 */
public interface GPCJavaScriptBridge {
    String getBridgeName();

    String getBridgeVersion();

    /**
     * Keys are handler names, matched against the handler field of a GPCJavaScriptCaller.
     */
    HashMap<String, GPCJavaScriptHandler> getRegister();
}
