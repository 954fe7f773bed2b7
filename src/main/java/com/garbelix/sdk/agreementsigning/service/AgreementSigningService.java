package com.garbelix.sdk.agreementsigning.service;

/**
 * The first agreement-signing service. Its calls are gone: the status is asked of
 * AgreementSigningServiceV2.
 */
public interface AgreementSigningService {
}
