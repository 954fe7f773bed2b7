package com.garbelix.sdk.utils.modules.urlsph;

/**
 * The URL that was built; "" when there is no template yet.
 */
public interface OnGetReqeustURLResult {
    /**
     * Check for empty before using the URL.
     */
    void OnComplete(String url);
}
