package com.garbelix.sdk.service.helper.prefixengine;

import java.util.List;

/**
 * A server list parsed from the app config's metadata by a RuleParse.
 */
public interface ServerListModel {

    /**
     * The prefixes to try, in order.
     */
    List<LinkInfo> getPickPrefix();

    /**
     * Decides how getPickPrefix orders the list and whether setPickPrefix persists the pick.
     */
    SALRuleMode getSalRuleMode();

    String getUpdatedAt();

    /**
     * The prefix that answered; how it is kept depends on the rule mode.
     */
    void setPickPrefix(LinkInfo pickPrefix);
}
