package com.garbelix.util.collection;

public class Arrays {

    /**
     * True for a non-null array with at least one element.
     */
    public static boolean isValid(Object[] array) {
        // Elements are not checked, so an array holding only nulls counts as valid.
        return array != null && array.length > 0;
    }
}
