package com.garbelix.operations.migrate.utils.factory;

import com.garbelix.operations.migrate.Configuration;
import com.garbelix.operations.migrate.service.helper.prefixengine.RuleType;
import com.garbelix.operations.migrate.service.network.http.HTTPClientImpl;
import com.garbelix.operations.migrate.service.network.http.HTTPException;
import com.garbelix.operations.migrate.service.network.http.HTTPInterceptor;
import com.garbelix.operations.migrate.service.network.http.request.HTTPRequest;
import com.garbelix.operations.migrate.service.network.http.response.HTTPResponse;
import com.garbelix.operations.migrate.service.request.api.APIGatewayConfigProxy;
import com.garbelix.operations.migrate.service.request.api.APIGatewayDefaultHeadersBuilder;
import com.garbelix.operations.migrate.service.request.api.HTTPService;
import com.garbelix.operations.migrate.service.request.api.MultiLinkImpl;
import com.garbelix.operations.migrate.service.request.api.SingleLinkSyncImpl;
import com.garbelix.operations.migrate.service.request.general.ILegacyServiceClient;
import com.garbelix.operations.migrate.service.request.general.LegacyServiceClient;
import com.garbelix.operations.migrate.service.request.prefixe.ServiceCall;
import com.garbelix.operations.migrate.utils.modules.ModulesManager;

/**
 * Makes the service clients: plain ones for full URLs, and those of the API gateway, which sign
 * each request (with the game id as the user name and the configuration's secret key) and fail
 * over across the gateway's prefixes.
 */
public class ServiceFactory {

    /**
     * The credential of the configuration the operations SDK was started with, read when a
     * request is signed.
     */
    private final APIGatewayConfigProxy apiGatewayConfig = new APIGatewayConfigProxy() {
        @Override
        public String getGameId() {
            // Read on every request rather than captured, so a restart with a new configuration
            // takes effect. Null before the first start.
            Configuration configuration = ModulesManager.configuration();
            return configuration == null ? null : configuration.getGameId();
        }

        @Override
        public String getSecretKey() {
            Configuration configuration = ModulesManager.configuration();
            return configuration == null ? null : configuration.getSecretKey();
        }

        @Override
        public String getToken() {
            // The game id doubles as the token, so both are null before the SDK is started.
            return getGameId();
        }
    };

    /**
     * A new legacy client (with its own HTTP client) each time.
     */
    public ILegacyServiceClient createService() {
        return new LegacyServiceClient();
    }

    /**
     * A client for full URLs (downloads).
     */
    public ILegacyServiceClient getGeneralService() {
        // Like createService: a new client on every call, nothing cached.
        return new LegacyServiceClient();
    }

    public ServiceCall getServiceCall() {
        return new ServiceCall();
    }

    /**
     * The API gateway's resource paths, answered on the caller's looper.
     */
    public HTTPService getHTTPService() {
        // Made fresh per call, so the prefix list comes from the configuration current at that
        // moment.
        return new MultiLinkImpl(ModulesManager.getContext(), createAPIGatewayClient(),
                ModulesManager.serviceURLBuilderManager().getServiceURLBuilder(ModulesManager.configuration(),
                        RuleType.APIGATEWAY, ""));
    }

    /**
     * Full URLs, each request sent and answered on the calling thread.
     */
    public HTTPService getSingleLinkSyncHTTPService() {
        // No signing interceptor is added here, so requests through it carry no gateway headers.
        return new SingleLinkSyncImpl("", new HTTPClientImpl());
    }

    /**
     * An HTTP client that signs every request it sends as the API gateway checks it. The signing
     * runs last (lowest priority) on the copy that is sent, so that it signs what goes out.
     */
    public HTTPClientImpl createAPIGatewayClient() {
        HTTPClientImpl client = new HTTPClientImpl();
        client.addHTTPInterceptor(new HTTPInterceptor() {
            @Override
            public void interceptRequest(HTTPRequest request) {
                // Headers are built for each request from that request, with the credential read
                // at that moment.
                request.getHeaders().addHeaders(new APIGatewayDefaultHeadersBuilder(apiGatewayConfig, null).build(request));
            }

            // Responses and errors pass through untouched; only outgoing requests need signing.
            @Override
            public void interceptResponse(HTTPRequest request, HTTPResponse response) {
            }

            @Override
            public void interceptException(HTTPRequest request, HTTPException exception) {
            }

            @Override
            public int priority() {
                // Keep this the lowest. An interceptor running after the signing that changed the
                // request would send it with a signature that no longer matches.
                return Integer.MIN_VALUE;
            }
        });
        return client;
    }
}
