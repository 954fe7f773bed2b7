package com.garbelix.sdk.utils.modules.cache;

/**
 * Texts kept under names.
 */
public interface ICache {
    /**
     * The text kept under the name; null or "" when none.
     */
    String read(String fileName);

    /**
     * Keeps the text under the name, for read to return.
     */
    void write(String fileName, String content);
}
