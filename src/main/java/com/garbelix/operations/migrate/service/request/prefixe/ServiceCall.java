/*
 * Turns a built ServiceRequest into one HTTP exchange through MultiLinkImpl. call picks the client
 * (the service factory's API gateway client for gateway requests, a new HTTPClientImpl otherwise),
 * pairs it with the request's URL builder, and sends either a GET or a form POST. The anonymous
 * HTTPServiceCallback turns the response or the transport error into the finish listener's
 * exception and body. No state is kept between calls.
 */
package com.garbelix.operations.migrate.service.request.prefixe;

import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.operations.migrate.service.network.http.HTTPClient;
import com.garbelix.operations.migrate.service.network.http.HTTPClientImpl;
import com.garbelix.operations.migrate.service.network.http.HTTPException;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequest;
import com.garbelix.operations.migrate.service.network.http.response.HTTPResponse;
import com.garbelix.operations.migrate.service.request.api.HTTPServiceCallback;
import com.garbelix.operations.migrate.service.request.api.MultiLinkImpl;
import com.garbelix.operations.migrate.service.request.cgi.ServiceRequest;
import com.garbelix.operations.migrate.utils.common.ServiceURLBuilder;
import com.garbelix.operations.migrate.utils.modules.ModulesManager;
import com.garbelix.operations.utils.LogUtils;

/**
 * Sends a ServiceRequest over its URL builder's prefixes (failing over as MultiLinkImpl does),
 * signed when it is a gateway request, and tells its finish listener: the body of a 200; "6000"
 * (over the status) for another status; "3000" or "4000" (over the transport error's code) when
 * no answer came.
 */
public class ServiceCall {

    private static final String TAG = "ServiceCall";

    public void call(ServiceRequest request) {
        // With no request or no URL builder, the method returns at once and the finish listener,
        // if one was set, is never told.
        if (request == null || request.getServiceURLBuilder() == null) {
            LogUtils.e(TAG, "no request or no url builder.");
            return;
        }
        final ServiceRequest.ServiceRequestFinishListener listener = request.getRequestFinishListener();
        ServiceURLBuilder urlBuilder = request.getServiceURLBuilder();
        // No prefix means there is nowhere to send, so "3000" is reported with a null result
        // before any client is created.
        if (urlBuilder.getPrefixes().isEmpty()) {
            LogUtils.e(TAG, "no prefix for:" + request.getPath());
            if (listener != null) {
                listener.onFinished(GPCException.exception("3000"), null);
            }
            return;
        }

        HTTPClient client = request.isAPIGateway()
                ? ModulesManager.serviceFactory().createAPIGatewayClient() : new HTTPClientImpl();
        MultiLinkImpl service = new MultiLinkImpl(ModulesManager.getContext(), client, urlBuilder);
        HTTPServiceCallback callback = new HTTPServiceCallback() {
            @Override
            public void onResponse(HTTPRequest httpRequest, HTTPResponse response) {
                if (listener == null) {
                    return;
                }
                String body = response.getBody() != null ? response.getBody().getString() : null;
                GPCException exception = GPCException.noneException();
                // The body still reaches the listener for a non-200 answer; for example, a 500
                // yields "6000" over "500" together with the error page text.
                if (response.getCode() != 200) {
                    exception = GPCException.exception("6000").underlyingException(GPCException.exception("" + response.getCode()));
                }
                listener.onFinished(exception, body);
            }

            @Override
            public void onConnectionError(HTTPRequest httpRequest, HTTPException exception) {
                // Logging happens before the listener check, so failures still reach the log with
                // no listener.
                LogUtils.e(TAG, "request error:" + httpRequest.getUrl(), exception.getThrowable());
                if (listener != null) {
                    listener.onFinished(transportException(exception), null);
                }
            }
        };
        // Every method other than GET goes the POST way. Note the argument order: get takes
        // parameters before heads, post takes heads before parameters, and the two nulls mean no
        // headers delegate and no request config.
        if (request.getMethod() == ServiceRequest.RequestMethod.GET) {
            service.get(request.getPath(), request.getParameters(), request.getHeads(), callback);
        } else {
            service.post(request.getPath(), request.getHeads(), request.getParameters(), null, null, callback);
        }
    }

    /**
     * No answer: "3000" when the request could not be made as asked (URL, method), "4000" when it
     * could not be sent or read; the transport error's code is underneath.
     */
    private static GPCException transportException(HTTPException exception) {
        // For example, REQUEST_METHOD_UNSUPPORT gives "3000" over that error's code, and any other
        // kind gives "4000".
        String code;
        switch (exception.getError()) {
            case INVALID_REQUEST_URL:
            case REQUEST_METHOD_UNSUPPORT:
                code = "3000";
                break;
            default:
                code = "4000";
                break;
        }
        return GPCException.exception(code).underlyingException(GPCException.exception("" + exception.getError().getCode()));
    }
}
