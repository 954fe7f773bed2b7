package com.garbelix.operations.migrate.bean.conf;

import org.json.JSONObject;

/**
 * The "family" section of the family configuration: the family's id alias and the domains of its
 * general, static and web services.
 */
public class Family {

    private String idAlias;
    private String generalDomain;
    private String staticsDomain;
    private String webDomain;

    public static Family createFamily(JSONObject object) {
        Family family = new Family();
        // A missing key reads as "", so these getters never return null. Nothing here rejects an
        // empty domain.
        family.idAlias = object.optString("id_alias");
        family.generalDomain = object.optString("general_domain");
        family.staticsDomain = object.optString("statics_domain");
        family.webDomain = object.optString("web_domain");
        return family;
    }

    public String getIdAlias() {
        return idAlias;
    }

    public String getGeneralDomain() {
        return generalDomain;
    }

    public String getStaticsDomain() {
        return staticsDomain;
    }

    public String getWebDomain() {
        return webDomain;
    }
}
