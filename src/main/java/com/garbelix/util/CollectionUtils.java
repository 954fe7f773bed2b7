package com.garbelix.util;

import java.util.Collection;

public class CollectionUtils {

    /**
     * The elements in brackets, comma-separated, e.g. "[a, b]"; "null" for a null collection.
     */
    public static String toArrayString(Collection<?> collection) {
        if (collection == null) {
            return "null";
        }
        // toArray takes a snapshot, so the text follows the collection's iteration order at this
        // moment.
        return java.util.Arrays.toString(collection.toArray());
    }
}
