/*
 * Turns a GPCServiceRequest into an HTTPRequest.Builder, chooses the API gateway service or a
 * MultiLinkImpl over the URL builder, and places the parameters in the query or the body depending
 * on the method and flags. It then hands the builder, path and query to service.request. Checks on
 * the request and its prefixes come first; when they fail, the call ends before any service is
 * made.
 */
package com.garbelix.sdk.service.request.prefixe;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.service.network.http.HTTPClientImpl;
import com.garbelix.sdk.service.network.http.HTTPException;
import com.garbelix.sdk.service.network.http.request.HTTPRequest;
import com.garbelix.sdk.service.network.http.request.HTTPRequestStringBody;
import com.garbelix.sdk.service.network.http.response.HTTPResponse;
import com.garbelix.sdk.service.request.api.HTTPServiceCallback;
import com.garbelix.sdk.service.request.api.MultiLinkImpl;
import com.garbelix.sdk.service.request.cgi.GPCServiceRequest;
import com.garbelix.sdk.service.request.general.GPCDefaultRequestHeaders;
import com.garbelix.sdk.service.request.general.LegacyServiceClient;
import com.garbelix.sdk.utils.common.GPCServiceURLBuilder;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.util.LogUtils;

import java.util.Map;

/**
 * Sends a GPCServiceRequest over its URL builder's prefixes (failing over as MultiLinkImpl does),
 * through the API gateway when the request is a gateway one, and tells its finish listener:
 * the body of a 200; "6000" (over the status) for another status; "3000" or "4000" (over the
 * transport error's code) when no answer came.
 */
public class GPCSDKServiceCall implements IServiceCall {

    private static final String TAG = "GPCSDKServiceCall";

    @Override
    public void call(GPCServiceRequest request) {
        // A null request or URL builder only logs and returns; no listener is called, so the
        // caller hears nothing back.
        if (request == null || request.getServiceURLBuilder() == null) {
            LogUtils.e(TAG, "no request or no url builder.");
            return;
        }
        final GPCServiceRequest.GPCServiceRequestFinishListener listener = request.getRequestFinishListener();
        GPCServiceURLBuilder urlBuilder = request.getServiceURLBuilder();
        // With no prefixes there is nothing to send to: "3000" is reported at once with empty
        // extra data, and no request is made.
        if (urlBuilder.getPrefixes().isEmpty()) {
            LogUtils.e(TAG, "no prefix for:" + request.getPath());
            if (listener != null) {
                listener.onFinished(GPCException.exception("3000"), null, new GPCServiceRequest.ResponseExtraData(""));
            }
            return;
        }

        MultiLinkImpl service;
        HTTPRequest.Builder builder = new HTTPRequest.Builder();
        // Gateway requests take their service from the module's service factory; only the
        // non-gateway path adds GPCDefaultRequestHeaders as the headers delegate here.
        if (request.isAPIGateway()) {
            service = ModulesManager.serviceFactory().createAPIGatewayService(urlBuilder);
        } else {
            service = new MultiLinkImpl(ModulesManager.getContext(), new HTTPClientImpl(), urlBuilder);
            builder.headersDelegate(new GPCDefaultRequestHeaders());
        }
        // The HTTP method is the enum's name, and the request config comes from the chosen
        // service's generator with a null argument.
        builder.method(request.getMethod().name())
                .headers(request.getHeads())
                .requestConfig(service.generatorHTTPRequestConfig(null));

        Map<String, String> query;
        // For GET, the parameters go in the query unless enableDoOutput asks for them to be sent
        // as a body instead. For other methods, an explicit body is sent and the parameters stay
        // in the query; with no body, the parameters become the form body and there is no query.
        if (request.getMethod() == GPCServiceRequest.RequestMethod.GET) {
            if (request.enableDoOutput()) {
                builder.setEnableDoOutput(true).body(new HTTPRequestStringBody(request.getParameters()));
                query = null;
            } else {
                query = request.getParameters();
            }
        } else if (request.getBody() != null) {
            builder.body(new HTTPRequestStringBody(request.getBody()));
            query = request.getParameters();
        } else {
            builder.body(new HTTPRequestStringBody(request.getParameters()));
            query = null;
        }

        service.request(builder, request.getPath(), query, new HTTPServiceCallback() {
            @Override
            public void onResponse(HTTPRequest httpRequest, HTTPResponse response) {
                if (listener == null) {
                    return;
                }
                // The body is read whatever the status, so a non-200 answer still hands its body
                // to the listener beside "6000".
                String body = response.getBody() != null ? response.getBody().getString() : null;
                GPCException exception = GPCException.noneException();
                if (response.getCode() != 200) {
                    exception = GPCException.exception("6000").underlyingException(GPCException.exception("" + response.getCode()));
                }
                listener.onFinished(exception, body, GPCServiceRequest.ResponseExtraData.of(httpRequest));
            }

            @Override
            public void onConnectionError(HTTPRequest httpRequest, HTTPException exception) {
                LogUtils.e(TAG, "request error:" + httpRequest.getUrl(), exception.getThrowable());
                if (listener != null) {
                    // Reuses LegacyServiceClient's mapping, so no-answer codes are the same in
                    // both request paths.
                    listener.onFinished(LegacyServiceClient.transportException(exception), null,
                            GPCServiceRequest.ResponseExtraData.of(httpRequest));
                }
            }
        });
    }
}
