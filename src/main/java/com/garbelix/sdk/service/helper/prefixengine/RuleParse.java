package com.garbelix.sdk.service.helper.prefixengine;

import org.json.JSONObject;

/**
 * Reads one rule type's server list from the metadata JSON; null when the metadata has none.
 */
public interface RuleParse {

    /**
     * Null means no list for this rule; callers must handle it.
     */
    ServerListModel parse(JSONObject metaData);
}
