package com.garbelix.operations.migrate.utils.modules.cache;

/**
 * Texts kept under names.
 */
public interface ICache {

    /**
     * The text kept under the name; empty or null when there is none.
     */
    String read(String fileName);

    /**
     * Pairs with read: the same name reads back what was last written.
     */
    void write(String fileName, String content);
}
