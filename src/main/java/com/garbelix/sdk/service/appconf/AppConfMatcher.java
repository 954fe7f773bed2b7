package com.garbelix.sdk.service.appconf;

import com.garbelix.sdk.GPCConfiguration;
import com.garbelix.sdk.GPCSDKConstant;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.sdk.utils.modules.matcher.IURLMatcher;

/**
 * The URL of an app config on one of the config CDNs: the family's statics server of the
 * "appconf" service ("appconf", "standby-appconf" or "appconf-snd" by CDN type), then
 * /gameId/name.
 */
public class AppConfMatcher implements IURLMatcher {

    private static final String SERVICE = "appconf";

    private final GPCConfiguration configuration;
    private final String name;
    private final GPCSDKConstant.GPCAppConfigContentFormat format;
    private final GPCSDKConstant.CDNType cdnType;

    public AppConfMatcher(GPCConfiguration configuration, String name, GPCSDKConstant.GPCAppConfigContentFormat format,
                          GPCSDKConstant.CDNType cdnType) {
        this.configuration = configuration;
        this.name = name;
        this.format = format;
        this.cdnType = cdnType;
    }

    private String service() {
        // A null cdnType makes this switch throw a NullPointerException.
        switch (cdnType) {
            case DYNAMIC_ADDRESS:
                return "standby-" + SERVICE;
            case SND_ADDRESS:
                return SERVICE + "-snd";
            case STATIC_ADDRESS:
            // Any other CDN type falls back to the plain service.
            default:
                return SERVICE;
        }
    }

    /**
     * The DEFAULT format is the config as it is stored, with no suffix.
     */
    @Override
    public String URL() {
        String base = ModulesManager.getLocalConfigManager().getStaticsUrl(service()).URL();
        // e.g. base "B", game id "123", name "cfg" gives "B/123/cfg"; the name is appended as
        // given, with no encoding.
        return base + "/" + configuration.getGameId() + "/" + name;
    }
}
