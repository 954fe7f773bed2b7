package com.garbelix.operations.migrate.service.request.cgi;

import com.garbelix.operations.migrate.error.GPCException;
import com.garbelix.operations.migrate.utils.common.ServiceURLBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * A request to a service path: where (the URL builder's prefixes), how, with which parameters and
 * heads, and who to tell. Build it with a Builder of cgi.builder.
 */
public class ServiceRequest {

    /**
     * These fields are set only through the Builder; the class has no setters.
     */
    private ServiceURLBuilder serviceURLBuilder;
    private String path;
    /**
     * The method is GET unless the builder sets one. ServiceCall compares against GET only, so
     * method(null) is sent as a POST.
     */
    private RequestMethod method = RequestMethod.GET;
    /**
     * The parameters and heads stay null until the builder sets them. copy() keeps null as null,
     * so every reader must allow null maps.
     */
    private HashMap<String, String> parameters;
    private HashMap<String, String> heads;
    private boolean apiGateway;
    private ServiceRequestFinishListener requestFinishListener;

    public ServiceURLBuilder getServiceURLBuilder() {
        return serviceURLBuilder;
    }

    public String getPath() {
        return path;
    }

    public RequestMethod getMethod() {
        return method;
    }

    /**
     * The query of a GET; the form body of a POST.
     */
    public HashMap<String, String> getParameters() {
        return parameters;
    }

    public HashMap<String, String> getHeads() {
        return heads;
    }

    /**
     * Whether the request goes through the API gateway (signed).
     */
    public boolean isAPIGateway() {
        return apiGateway;
    }

    public ServiceRequestFinishListener getRequestFinishListener() {
        return requestFinishListener;
    }

    public enum RequestMethod {
        GET, POST
    }

    public interface ServiceRequestFinishListener {
        /**
         * The exception is never null; the result is the answer's body, null when there was no
         * answer.
         */
        void onFinished(GPCException exception, String resultString);
    }

    /**
     * The constructor is protected, so requests are built through a subclass that picks the
     * prefixes and the signing, such as the AG and UMS builders.
     */
    public static class Builder {
        protected final ServiceRequest request = new ServiceRequest();

        /**
         * The request goes to the path on the builder's prefixes.
         */
        protected Builder(String path, ServiceURLBuilder serviceURLBuilder, boolean apiGateway) {
            request.path = path;
            request.serviceURLBuilder = serviceURLBuilder;
            request.apiGateway = apiGateway;
        }

        /**
         * The copy means later changes to the caller's map do not reach the request.
         */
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

        public Builder method(RequestMethod method) {
            request.method = method;
            return this;
        }

        public Builder requestFinishListener(ServiceRequestFinishListener listener) {
            request.requestFinishListener = listener;
            return this;
        }

        /**
         * This returns the builder's own instance, not a copy. A setter called after build()
         * changes the request already handed out, and build() twice gives the same object.
         */
        public ServiceRequest build() {
            return request;
        }
    }
}
