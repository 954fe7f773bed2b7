package com.garbelix.sdk.utils.common.webview.core.api;

import com.garbelix.sdk.utils.common.webview.core.bean.GPCJavaScriptResponser;

/**
 * Takes a handler's reply back to the page.
 */
public interface GPCJavaScriptHandlerCallback {
    /**
     * In JavaScriptHandler this posts the reply's JS to the view's thread.
     */
    void onResponse(GPCJavaScriptResponser responser);
}
