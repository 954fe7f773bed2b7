package com.garbelix.operations.migrate.service.request.api;

import com.garbelix.operations.migrate.service.network.http.HTTPCallback;

/**
 * The callback of an HTTPService call.
 */
public interface HTTPServiceCallback extends HTTPCallback {
}
