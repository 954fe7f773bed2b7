package com.garbelix.sdk.translate.service;

import com.garbelix.sdk.translate.GPCTranslationNamedSource;
import com.garbelix.sdk.translate.GPCTranslationSource;
import com.garbelix.sdk.translate.NamedTranslateCallback;
import com.garbelix.sdk.translate.TranslateCallback;

import java.util.List;
import java.util.Map;

/**
 * Translates texts for one game, from one language to another. Two forms: the older one over the
 * API gateway (translate, translateForNameTexts), and the translator's (request, namedRequest and
 * their helpers), which GPCTranslator uses. An implementation of the older form alone does not
 * serve the newer calls.
 */
public interface TranslationService {

    /**
     * The older gateway form; results come back per text, in the order sent.
     */
    void translate(String ssoToken, String text, int retries, int timeoutSeconds, int exceptionPrefix,
                   TranslateListener listener);

    /**
     * Like translate, but the results are keyed by name.
     */
    void translateForNameTexts(String ssoToken, String text, int retries, int timeoutSeconds, int exceptionPrefix,
                               TranslateForNameTextsListener listener);

    /**
     * Translates the texts of entity (a JSON array of strings) at url; cached translations answer
     * unless cache (a refresh count) is above 0.
     */
    default void request(String gameId, String url, String entity, String header, int cache,
                         TranslateCallback callback) {
        // Throws by default, so an older-form implementation fails at once here instead of never
        // answering.
        throw new UnsupportedOperationException("request");
    }

    /**
     * Translates the named texts of entity (a JSON array of {name: text} objects) at url; cached
     * translations answer unless cache (a refresh count) is above 0.
     */
    default void namedRequest(String gameId, String url, String entity, String header, int cache,
                              NamedTranslateCallback callback) {
        throw new UnsupportedOperationException("namedRequest");
    }

    /**
     * The key under which request answers the translation of the list's (first) text.
     */
    default String generateCacheKeyForSingleText(List<GPCTranslationSource> sources) {
        // Must match the key request answers under, or the single text's entry is not found.
        throw new UnsupportedOperationException("generateCacheKeyForSingleText");
    }

    /**
     * The translations of namedRequest's answer for the names of the list.
     */
    default Map<String, String> convertToNamedResult(List<GPCTranslationNamedSource> sources,
                                                     Map<String, String> result) {
        // Needs the same names as namedRequest's entity held, since the result is looked up by
        // them.
        throw new UnsupportedOperationException("convertToNamedResult");
    }
}
