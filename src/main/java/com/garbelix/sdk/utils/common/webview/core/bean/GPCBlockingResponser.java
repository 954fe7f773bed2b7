package com.garbelix.sdk.utils.common.webview.core.bean;

import com.garbelix.sdk.utils.common.webview.core.api.GPCJavaScriptHandlerCallback;

/**
 * Keeps a call's reply and callback so that the reply can be sent later, when the native side
 * has something to answer (for example the close button being pressed).
 */
public class GPCBlockingResponser {
    private GPCJavaScriptResponser responser;
    private GPCJavaScriptHandlerCallback callback;

    /**
     * Replaces any earlier pending call, so only the latest caller is answered. Before the first
     * call both getters return null.
     */
    public void createResponser(GPCJavaScriptCaller caller, GPCJavaScriptHandlerCallback callback) {
        this.responser = new GPCJavaScriptResponser(caller);
        this.callback = callback;
    }

    public GPCJavaScriptResponser getResponser() {
        return responser;
    }

    public GPCJavaScriptHandlerCallback getCallback() {
        return callback;
    }
}
