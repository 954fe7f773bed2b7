package com.garbelix.sdk.utils.common.webview;

/**
 * Where the web view's page load stands.
 */
public enum WebLoadState {
    IDLE,
    LOADING,
    SUCCESS,
    ERROR
}
