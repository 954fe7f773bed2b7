package com.garbelix.sdk.agreementsigning.listener;

import com.garbelix.sdk.agreementsigning.bean.GPCAgreementSigningStatus;
import com.garbelix.sdk.error.GPCException;

/**
 * The agreement-signing status, or null with the exception.
 */
public interface GPCStatusRequestListener {
    /**
     * On failure status is null, and the exception carries one of the 3201xx codes of
     * checkAgreementsPendingSigning.
     */
    void onResponse(GPCException exception, GPCAgreementSigningStatus status);
}
