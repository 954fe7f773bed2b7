package com.garbelix.sdk.agreementsigning.auth;

/**
 * The game's way of having a child's guardian verify, handed back with a status that tells of a
 * child (GPCAgreementSigningStatus.Childhood).
 */
public interface GuardianVerification {
}
