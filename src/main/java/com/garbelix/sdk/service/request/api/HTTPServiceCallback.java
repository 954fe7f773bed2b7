package com.garbelix.sdk.service.request.api;

import com.garbelix.sdk.service.network.http.HTTPCallback;

/**
 * The callback of an HTTPService request.
 */
public interface HTTPServiceCallback extends HTTPCallback {
}
