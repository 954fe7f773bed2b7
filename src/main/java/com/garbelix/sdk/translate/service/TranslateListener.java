package com.garbelix.sdk.translate.service;

import com.garbelix.sdk.error.GPCException;

import java.util.HashMap;
import java.util.List;

/**
 * The answer of TranslationService.translate: per text, in order, "t" the translation, and "l" and
 * "p" when the server tells them.
 */
public interface TranslateListener {
    /**
     * In the order of the texts sent, so index i answers text i.
     */
    void onTranslated(List<HashMap<String, String>> results);

    void onFailed(GPCException exception);
}
