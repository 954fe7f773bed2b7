/*
 * Callback for the rating feedback request; the exception reports how it ended.
 */
package com.garbelix.sdk.apprating;

import com.garbelix.sdk.error.GPCException;

public interface GPCFeedbackResultListener {
    void onComplete(GPCException exception);
}
