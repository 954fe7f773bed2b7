package com.garbelix.sdk.utils.common.webview.bridge;

import android.content.Context;

import com.garbelix.sdk.utils.common.webview.core.api.GPCJavaScriptHandler;

import java.util.HashMap;

/**
 * Base of the bridges: the context the handlers work in and the handlers by name.
 */
public abstract class GPCJavaScriptBaseBridge {
    protected Context context;
    /**
     * Subclasses fill this by handler name. A second put under the same name replaces the first.
     */
    protected HashMap<String, GPCJavaScriptHandler> handlers = new HashMap<>();

    public GPCJavaScriptBaseBridge(Context context) {
        this.context = context;
    }
}
