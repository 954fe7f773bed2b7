package com.garbelix.operations.migrate.service.helper.prefixengine;

import org.json.JSONObject;

/**
 * Reads one kind of server list from the app config meta data.
 */
public interface RuleParse {

    /**
     * Null when the meta data holds no list of this kind.
     */
    IServerListModel parse(JSONObject metaData);
}
