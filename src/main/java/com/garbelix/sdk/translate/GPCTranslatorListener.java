package com.garbelix.sdk.translate;

import com.garbelix.sdk.error.GPCException;

import java.util.Map;

/**
 * The answers of GPCTranslator: a single text's translation as a string, a list's as a map (source
 * text, or name for named texts, to translation); "FromCache" when no request was made.
 */
public interface GPCTranslatorListener {
    void onSuccess(String translation);

    /**
     * Keys are source texts, so two equal texts give a single entry.
     */
    void onSuccess(Map<String, String> translations);

    void onSuccessFromCache(String translation);

    void onSuccessFromCache(Map<String, String> translations);

    void onFetchFailure(GPCException exception);
}
