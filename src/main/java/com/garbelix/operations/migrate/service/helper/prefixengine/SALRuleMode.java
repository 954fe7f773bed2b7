package com.garbelix.operations.migrate.service.helper.prefixengine;

/**
 * How a server list is used: GENERAL tries it in its order on every start; PICK_OVER keeps the
 * prefix that answered and starts from it on later starts, while the list version is unchanged.
 */
public enum SALRuleMode {
    GENERAL,
    /**
     * In GENERAL mode, a pick made during a run still holds until that run ends.
     */
    PICK_OVER
}
