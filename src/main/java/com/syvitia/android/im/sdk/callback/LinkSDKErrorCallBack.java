package com.syvitia.android.im.sdk.callback;

/**
 * Told when live support could not be opened.
 */
public interface LinkSDKErrorCallBack {
    /**
     * errCode is LinkSDK.ERROR_BAD_PARAMS, the only code LinkSDK sends.
     */
    void onGetError(int errCode, String errMsg);
}
