package com.garbelix.operations.web.core.api;

import com.garbelix.operations.web.core.bean.GPCJavaScriptResponser;

/**
 * Takes a handler's reply back to the page.
 */
public interface GPCJavaScriptHandlerCallback {
    /**
     * Handlers pass their reply here instead of returning it.
     */
    void onResponse(GPCJavaScriptResponser responser);
}
