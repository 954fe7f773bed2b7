package com.garbelix.sdk.utils.modules.familyurl;

import android.content.Context;
import android.text.TextUtils;

import com.garbelix.sdk.utils.modules.matcher.IURLMatcher;
import com.garbelix.sdk.utils.modules.matcher.IURLsMatcher;
import com.garbelix.util.LogUtils;
import com.garbelix.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The servers of the game's family as the app's settings asset (PropertiesUtil.PROPERTIES_FILE)
 * names them:
 * <pre>
 * apis.prefixes    = the API gateway addresses, comma separated (used when the app config gives none)
 * apis.secret_key  = the gateway signing key
 * family.id_alias  = the family's name, sent as x-gpc-family
 * family.general / family.statics / family.web = the base URL of each kind of server, where
 *                    {service} stands for the service's name (e.g. https://{service}.example.com)
 * family.dps       = the data protection scopes, comma separated
 * </pre>
 * A missing setting gives the "error" service of the "familyConf.error" domain, so that requests
 * fail and show why in their URL.
 */
public class LocalConfigManager {

    private static final String TAG = "LocalConfigManager";
    private static final String FAMILY_CONF_ERROR_URL = "https://error.familyConf.error";
    private static final String FAMILY_CONF_ERROR_TIP = "familyConf.error";
    private static final String SERVICE_PLACEHOLDER = "{service}";

    private final Properties properties;

    public LocalConfigManager(Context context) {
        this.properties = PropertiesUtil.getProperties(context);
        // Only logs: construction goes on, and getApisUrls then gives the error URL.
        if (TextUtils.isEmpty(properties.getProperty("apis.prefixes"))) {
            LogUtils.e(TAG, "No apis.prefixes in " + PropertiesUtil.PROPERTIES_FILE + ", Please CHECK IT OUT!!!");
        }
    }

    private List<String> list(String key) {
        List<String> list = new ArrayList<>();
        String value = properties.getProperty(key, "");
        // Split keeps empty items; blanks are dropped and items trimmed, e.g. " a, ,b" gives [a,
        // b]. A missing key gives an empty list.
        for (String item : value.split(",")) {
            if (!TextUtils.isEmpty(item.trim())) {
                list.add(item.trim());
            }
        }
        return list;
    }

    private IURLMatcher serviceUrl(String key, final String service) {
        // Read once here; the URL is built again on each URL() call.
        final String template = properties.getProperty(key);
        return new IURLMatcher() {
            @Override
            public String URL() {
                // A missing or empty template gives the error URL instead of throwing.
                if (TextUtils.isEmpty(template)) {
                    return FAMILY_CONF_ERROR_URL;
                }
                return template.trim().replace(SERVICE_PLACEHOLDER, service);
            }
        };
    }

    public IURLsMatcher getApisUrls() {
        List<String> prefixes = list("apis.prefixes");
        if (prefixes.isEmpty()) {
            prefixes.add(FAMILY_CONF_ERROR_URL);
        }
        return new FamilyApisUrlMatcher(prefixes);
    }

    public IURLMatcher getGeneralUrl(String service) {
        return serviceUrl("family.general", service);
    }

    public IURLMatcher getStaticsUrl(String service) {
        return serviceUrl("family.statics", service);
    }

    public IURLMatcher getWebUrl(String service) {
        return serviceUrl("family.web", service);
    }

    public String getIdAlias() {
        // Only a missing key gives the error tip; a present but blank alias comes back empty.
        return properties.getProperty("family.id_alias", FAMILY_CONF_ERROR_TIP).trim();
    }

    public String getSecretKey() {
        // Empty when missing; there is no error fallback for the key.
        return properties.getProperty("apis.secret_key", "").trim();
    }

    public List<String> getDps() {
        return list("family.dps");
    }
}
