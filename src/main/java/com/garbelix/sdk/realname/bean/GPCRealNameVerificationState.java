package com.garbelix.sdk.realname.bean;

/**
 * Where the player's real-name verification stands (mainland China).
 */
public enum GPCRealNameVerificationState {
    /**
     * The constants' order fixes their ordinal() and compareTo results, so inserting one shifts
     * those after it.
     */
    GPCRealNameVerificationUnknown,
    GPCRealNameVerificationExempted,
    GPCRealNameVerificationUnauthorized,
    GPCRealNameVerificationSumbitted,
    GPCRealNameVerificationAuthorized,
    GPCRealNameVerificationDenied
}
