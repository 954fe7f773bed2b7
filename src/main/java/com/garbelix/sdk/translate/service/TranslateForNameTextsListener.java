package com.garbelix.sdk.translate.service;

import com.garbelix.sdk.error.GPCException;

import java.util.HashMap;

/**
 * The answer of TranslationService.translateForNameTexts: per name, "t" the translation, and "l"
 * and "p" when the server tells them.
 */
public interface TranslateForNameTextsListener {
    /**
     * The outer key is the name; read "l" and "p" only when present.
     */
    void onTranslated(HashMap<String, HashMap<String, String>> results);

    void onFailed(GPCException exception);
}
