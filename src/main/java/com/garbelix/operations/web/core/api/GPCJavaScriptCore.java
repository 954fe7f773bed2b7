package com.garbelix.operations.web.core.api;

import com.garbelix.operations.web.core.bean.GPCJavaScriptCaller;

import java.util.Map;

/**
 * Dispatches JS calls to the registered bridges and tells their names and versions in the forms
 * a page request carries (header, query, User-Agent).
 */
public interface GPCJavaScriptCore {
    /**
     * handlerCalledInJS takes the reply back to the page, as the callback of a
     * GPCJavaScriptHandler does.
     */
    void call(GPCJavaScriptCaller caller, GPCJavaScriptHandlerCallback handlerCalledInJS);

    Map<String, String> getJavaScriptBridgeVersion();

    Map<String, String> getJavaScriptBridgeVersionInHeader();

    /**
     * The query and User-Agent forms are single strings; the other two are maps.
     */
    String getJavaScriptBridgeVersionInQueries();

    String getJavaScriptBridgeVersionInUserAgent();

    void registerJavaScriptBridge(GPCJavaScriptBridge javaScriptBridge);

    void removeAllJavaScriptBridge();

    void removeJavaScriptBridge(GPCJavaScriptBridge javaScriptBridge);
}
