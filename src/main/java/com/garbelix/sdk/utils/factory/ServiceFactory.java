package com.garbelix.sdk.utils.factory;

import android.text.TextUtils;

import com.garbelix.sdk.GPCConfigurationManager;
import com.garbelix.sdk.bean.GPCEasternStandardTime;
import com.garbelix.sdk.bean.GPCPrimaryAppConfig;
import com.garbelix.sdk.bean.GPCPrimaryAppConfigBackup;
import com.garbelix.sdk.error.GPCException;
import com.garbelix.sdk.service.GPCAppConfigService;
import com.garbelix.sdk.service.helper.prefixengine.RuleType;
import com.garbelix.sdk.service.network.http.HTTPClientImpl;
import com.garbelix.sdk.service.request.api.APIGatewayConfig;
import com.garbelix.sdk.service.request.api.APIGatewayHTTPServiceCallback;
import com.garbelix.sdk.service.request.api.APIGatewayMultiLinkImpl;
import com.garbelix.sdk.service.request.api.APIGatewayMultiLinkImplRefactor;
import com.garbelix.sdk.service.request.general.ILegacyServiceClient;
import com.garbelix.sdk.service.request.general.LegacyServiceClient;
import com.garbelix.sdk.service.request.prefixe.GPCSDKServiceCall;
import com.garbelix.sdk.service.request.prefixe.IServiceCall;
import com.garbelix.sdk.utils.common.GPCServiceURLBuilder;
import com.garbelix.sdk.utils.common.config.AppConfigStorage;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.util.LogUtils;

/**
 * Makes the SDK's service clients: plain ones for full URLs, and those of the API gateway, which
 * sign each request and fail over across the gateway's prefixes.
 */
public class ServiceFactory {

    private static final String TAG = "ServiceFactory";

    /**
     * When the gateway rejects the date of a request, the server's time is taken again from the
     * primary app config that was loaded last (ServerTimeModule follows its loads).
     */
    private final APIGatewayHTTPServiceCallback.Handler invalidDateHandler = new APIGatewayHTTPServiceCallback.Handler() {
        @Override
        public void onInvalidDate() {
            // Empty before any primary config has been loaded, in which case nothing is reloaded.
            String name = new AppConfigStorage(ModulesManager.getContext()).getLastPrimaryConfigName();
            if (TextUtils.isEmpty(name)) {
                LogUtils.w(TAG, "invalid date, but no primary app config to take the server time from.");
                return;
            }
            LogUtils.i(TAG, "invalid date, reloading primary app config:" + name);
            // The reload refreshes the server time as a side effect. Both outcomes are only
            // logged, and the rejected request is not retried here.
            GPCAppConfigService.instance().loadPrimaryConfig(name, new GPCAppConfigService.PrimaryAppConfigListener() {
                @Override
                public void onAppConfigLoadFinished(GPCPrimaryAppConfig appConfig, GPCEasternStandardTime time) {
                    LogUtils.d(TAG, "server time taken again:" + time);
                }

                @Override
                public void onAppConfigLoadFailed(GPCPrimaryAppConfigBackup backup, GPCEasternStandardTime time, GPCException exception) {
                    LogUtils.w(TAG, "server time not taken again:" + exception);
                }
            });
        }
    };

    /**
     * A client for full URLs.
     */
    public ILegacyServiceClient createService() {
        // No gateway signing and no failover across prefixes.
        return new LegacyServiceClient();
    }

    /**
     * A client for the API gateway's resource paths.
     */
    public ILegacyServiceClient getService() {
        // A new URL builder and config on each call, so the client follows the current
        // configuration and prefixes.
        return new LegacyServiceClient(createAPIGatewayService(gatewayURLBuilder()));
    }

    /**
     * As getService, but each request's retry follows the HTTPRetryStrategy it is given.
     */
    public ILegacyServiceClient getServiceRefactor() {
        // Same as getService: everything is built fresh per call, with the same shared
        // invalid-date handler.
        return new LegacyServiceClient(new APIGatewayMultiLinkImplRefactor(ModulesManager.getContext(), new HTTPClientImpl(),
                gatewayURLBuilder(), invalidDateHandler, apiGatewayConfig()));
    }

    public IServiceCall getServiceCall() {
        return new GPCSDKServiceCall();
    }

    /**
     * The API gateway over the given prefixes.
     */
    public APIGatewayMultiLinkImpl createAPIGatewayService(GPCServiceURLBuilder urlBuilder) {
        return new APIGatewayMultiLinkImpl(ModulesManager.getContext(), new HTTPClientImpl(), urlBuilder,
                invalidDateHandler, apiGatewayConfig());
    }

    /**
     * The game id is the user name the gateway knows the game by; the key comes from the settings.
     */
    public APIGatewayConfig apiGatewayConfig() {
        // Read on every call, so a changed game id shows up in the next client.
        String gameId = GPCConfigurationManager.sharedInstance().configuration().getGameId();
        // The game id is passed as both the first and third argument. This throws before
        // ModulesManager.init, because the local config manager is null until then.
        return new APIGatewayConfig(gameId, ModulesManager.getLocalConfigManager().getSecretKey(), gameId);
    }

    private GPCServiceURLBuilder gatewayURLBuilder() {
        // Gateway prefixes for the current configuration, chosen by the APIGATEWAY rule.
        return ModulesManager.serviceURLBuilderManager().getServiceURLBuilder(
                GPCConfigurationManager.sharedInstance().configuration(), RuleType.APIGATEWAY, "");
    }
}
