package com.garbelix.sdk.service.request.cgi;

import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.service.helper.prefixengine.LinkInfo;
import com.garbelix.sdk.service.network.http.request.HTTPRequest;
import com.garbelix.sdk.utils.common.GPCServiceURLBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A request to a service path: where (the URL builder's prefixes), how, with which parameters,
 * body and heads, and who to tell. Build it with a Builder of cgi.builder.
 */
public class GPCServiceRequest {

    private GPCServiceURLBuilder serviceURLBuilder;
    private String path;
    /**
     * GET unless the builder sets another method.
     */
    private RequestMethod method = RequestMethod.GET;
    /**
     * The Builder stores copies, so later changes to the caller's maps do not reach the request;
     * each is null when not set.
     */
    private HashMap<String, String> parameters;
    private HashMap<String, String> body;
    private HashMap<String, String> heads;
    private boolean enableDoOutput;
    private boolean apiGateway;
    private GPCServiceRequestFinishListener requestFinishListener;

    public GPCServiceURLBuilder getServiceURLBuilder() {
        return serviceURLBuilder;
    }

    public String getPath() {
        return path;
    }

    public RequestMethod getMethod() {
        return method;
    }

    /**
     * The query of a GET; the form of a POST, PUT or PATCH that has no body.
     */
    public HashMap<String, String> getParameters() {
        return parameters;
    }

    /**
     * The form of a POST, PUT or PATCH; the parameters then go in the query.
     */
    public HashMap<String, String> getBody() {
        return body;
    }

    public HashMap<String, String> getHeads() {
        return heads;
    }

    /**
     * Whether a GET sends its parameters as a body.
     */
    public boolean enableDoOutput() {
        return enableDoOutput;
    }

    /**
     * Whether the request goes through the API gateway (signed).
     */
    public boolean isAPIGateway() {
        return apiGateway;
    }

    public GPCServiceRequestFinishListener getRequestFinishListener() {
        return requestFinishListener;
    }

    public enum RequestMethod {
        GET, POST, PUT, PATCH
    }

    public interface GPCServiceRequestFinishListener {
        /**
         * The response is the answer's body; extraData is never null.
         */
        void onFinished(GPCException exception, String response, ResponseExtraData extraData);
    }

    /**
     * What else is known of the answer: the trace id the request was sent with ("" without one).
     */
    public static class ResponseExtraData {
        private final String traceId;

        public ResponseExtraData(String traceId) {
            this.traceId = traceId == null ? "" : traceId;
        }

        public static ResponseExtraData of(HTTPRequest request) {
            String traceId = null;
            if (request != null && request.getHeaders() != null) {
                // Must match APIGatewayMultiLinkImpl's TRACE_ID, or the trace id is never found.
                traceId = request.getHeaders().get("x-gpc-trace-id");
            }
            return new ResponseExtraData(traceId);
        }

        public String getTraceId() {
            return traceId;
        }
    }

    public static class Builder {
        /**
         * The builder fills one instance and build returns that same object, so two build calls
         * give one shared request.
         */
        protected final GPCServiceRequest request = new GPCServiceRequest();

        /**
         * The request goes to the path on the builder's prefixes.
         */
        protected Builder(String path, GPCServiceURLBuilder serviceURLBuilder, boolean apiGateway) {
            request.path = path;
            request.serviceURLBuilder = serviceURLBuilder;
            request.apiGateway = apiGateway;
        }

        private static HashMap<String, String> copy(Map<String, String> map) {
            return map == null ? null : new HashMap<>(map);
        }

        public Builder heads(Map<String, String> heads) {
            request.heads = copy(heads);
            return this;
        }

        public Builder parameters(Map<String, String> parameters) {
            request.parameters = copy(parameters);
            return this;
        }

        public Builder body(Map<String, String> body) {
            request.body = copy(body);
            return this;
        }

        public Builder method(RequestMethod method) {
            request.method = method;
            return this;
        }

        public Builder requestFinishListener(GPCServiceRequestFinishListener listener) {
            request.requestFinishListener = listener;
            return this;
        }

        /**
         * Sends the request to this base URL alone instead of the service's prefixes.
         */
        public Builder baseURL(String baseURL) {
            // A new URL builder with one prefix; build sets the path on it, as it does on the
            // constructor's builder.
            GPCServiceURLBuilder urlBuilder = new GPCServiceURLBuilder();
            urlBuilder.setPrefixes(Collections.singletonList(new LinkInfo(baseURL)));
            request.serviceURLBuilder = urlBuilder;
            return this;
        }

        public GPCServiceRequest build() {
            // A subclass may pass no URL builder; the path is then kept on the request alone.
            if (request.serviceURLBuilder != null) {
                request.serviceURLBuilder.setPath(request.path);
            }
            return request;
        }
    }
}
