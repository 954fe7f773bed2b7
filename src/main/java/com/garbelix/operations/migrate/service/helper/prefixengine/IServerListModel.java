package com.garbelix.operations.migrate.service.helper.prefixengine;

import java.util.List;

/**
 * A server list (SAL) with its rule mode and the prefix picked from it.
 */
public interface IServerListModel {

    /**
     * The prefixes to try, in order: the picked one alone once one is picked in this run;
     * otherwise the list, in PICK_OVER mode starting at the pick persisted for this list version.
     */
    List<LinkInfo> getPickPrefix();

    SALRuleMode getSalRuleMode();

    /**
     * The list version, which decides whether a persisted PICK_OVER pick still applies.
     */
    String getUpdatedAt();

    /**
     * Once set, the pick holds for the rest of the run in either mode.
     */
    void setPickPrefix(LinkInfo link);
}
