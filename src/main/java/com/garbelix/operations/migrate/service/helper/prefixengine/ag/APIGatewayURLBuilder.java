package com.garbelix.operations.migrate.service.helper.prefixengine.ag;

import android.content.Context;

import com.garbelix.operations.migrate.service.helper.prefixengine.LinkInfo;
import com.garbelix.operations.migrate.service.helper.prefixengine.RuleType;
import com.garbelix.operations.migrate.utils.common.ServiceURLBuilder;
import com.garbelix.operations.migrate.utils.modules.ModulesManager;
import com.garbelix.operations.migrate.utils.modules.matcher.IURLsMatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * The API gateway addresses: the prefixes of the app config's server list (setPrefixes) first,
 * then the family configuration's API addresses that are not among them.
 */
public class APIGatewayURLBuilder extends ServiceURLBuilder {

    private final IURLsMatcher apisUrls;

    public APIGatewayURLBuilder(IURLsMatcher apisUrls) {
        this.apisUrls = apisUrls;
    }

    @Override
    public List<LinkInfo> getPrefixes() {
        List<LinkInfo> prefixes = super.getPrefixes();
        List<String> known = new ArrayList<>();
        for (LinkInfo link : prefixes) {
            known.add(link.getPrefix());
        }
        // A null matcher leaves the server list unchanged.
        if (apisUrls != null) {
            for (String url : apisUrls.URLs()) {
                // Adding to known here also removes duplicates among the family addresses
                // themselves.
                if (!known.contains(url)) {
                    known.add(url);
                    prefixes.add(new LinkInfo(url));
                }
            }
        }
        return prefixes;
    }

    /**
     * The pick goes to the API gateway server list, which keeps it as its mode says.
     */
    @Override
    public void setPickPrefix(Context context, LinkInfo link) {
        super.setPickPrefix(context, link);
        // Both this builder and the server list record the pick. Only PICK_OVER mode keeps it
        // across starts.
        ModulesManager.serviceURLBuilderManager().setPickPrefix(RuleType.APIGATEWAY, link);
    }
}
