/*
 * Copies the given address list, with null meaning empty, and returns a fresh copy from URLs, so
 * later edits by either side never reach the stored order.
 */
package com.garbelix.sdk.utils.modules.familyurl;

import com.garbelix.sdk.utils.modules.matcher.IURLsMatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * The API gateway addresses of the family, as listed.
 */
public class FamilyApisUrlMatcher implements IURLsMatcher {

    private final List<String> prefixes;

    public FamilyApisUrlMatcher(List<String> prefixes) {
        this.prefixes = prefixes == null ? new ArrayList<String>() : new ArrayList<>(prefixes);
    }

    @Override
    public List<String> URLs() {
        return new ArrayList<>(prefixes);
    }
}
