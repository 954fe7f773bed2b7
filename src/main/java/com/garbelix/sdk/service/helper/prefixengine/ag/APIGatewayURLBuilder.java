package com.garbelix.sdk.service.helper.prefixengine.ag;

import android.content.Context;

import com.garbelix.sdk.service.helper.prefixengine.LinkInfo;
import com.garbelix.sdk.service.helper.prefixengine.RuleType;
import com.garbelix.sdk.utils.common.GPCServiceURLBuilder;
import com.garbelix.sdk.utils.modules.ModulesManager;
import com.garbelix.sdk.utils.modules.matcher.IURLsMatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * The API gateway's prefixes: those of the app config's server list (setPrefixes) first, then the
 * locally configured addresses that are not among them.
 */
public class APIGatewayURLBuilder extends GPCServiceURLBuilder {

    private final IURLsMatcher apisMatcher;

    public APIGatewayURLBuilder(IURLsMatcher apisMatcher) {
        this.apisMatcher = apisMatcher;
    }

    @Override
    public List<LinkInfo> getPrefixes() {
        // The matcher's URLs are added to the end of this list, so super's prefixes always come
        // first, in super's order.
        List<LinkInfo> prefixes = super.getPrefixes();
        List<String> known = new ArrayList<>();
        for (LinkInfo link : prefixes) {
            known.add(link.getPrefix());
        }
        // Without a matcher, only super's prefixes are returned.
        if (apisMatcher != null) {
            for (String url : apisMatcher.URLs()) {
                if (!known.contains(url)) {
                    known.add(url);
                    prefixes.add(new LinkInfo(url));
                }
            }
        }
        return prefixes;
    }

    /**
     * The pick goes to the gateway's server list, which keeps it as its rule mode says.
     */
    @Override
    public void setPickPrefix(Context context, LinkInfo prefix) {
        // The pick is recorded by super first, then handed to the manager under the APIGATEWAY
        // rule.
        super.setPickPrefix(context, prefix);
        ModulesManager.serviceURLBuilderManager().setPickPrefix(RuleType.APIGATEWAY, prefix);
    }
}
