package com.garbelix.operations.web.core.api;

import com.garbelix.operations.web.core.bean.GPCJavaScriptCaller;

/**
 * Handles one JS call; the handler answers through the callback when it has a reply.
 */
public interface GPCJavaScriptHandler {
    /**
     * A handler with no reply may never call the callback.
     */
    void handle(GPCJavaScriptCaller caller, GPCJavaScriptHandlerCallback callback);
}
