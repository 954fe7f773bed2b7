package com.garbelix.sdk.account.socialcircle;

import com.garbelix.sdk.error.GPCException;

import java.util.List;

/**
 * How a social circle request ended.
 */
public interface GPCSocialCircleListener {
    /**
     * @param suggestions null when finding failed
     */
    void onFindingFinished(GPCException exception, List<GPCSocialCircleSuggestion> suggestions);

    /**
     * Registering has no result beyond the exception.
     */
    void onRegisteringFinished(GPCException exception);
}
