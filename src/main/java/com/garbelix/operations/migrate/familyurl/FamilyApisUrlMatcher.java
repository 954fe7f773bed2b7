package com.garbelix.operations.migrate.familyurl;

import com.garbelix.operations.migrate.utils.modules.matcher.IURLsMatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * The API gateway addresses of the family configuration, each a full prefix such as
 * "https://host".
 */
public class FamilyApisUrlMatcher implements IURLsMatcher {

    private final List<String> urls;

    public FamilyApisUrlMatcher(List<String> urls) {
        // The list is copied, so later changes to the caller's list do not alter these addresses.
        // A null list gives an empty one.
        this.urls = urls != null ? new ArrayList<>(urls) : new ArrayList<String>();
    }

    /**
     * A new list each time.
     */
    @Override
    public List<String> URLs() {
        // Returning a copy means callers cannot change the stored addresses.
        return new ArrayList<>(urls);
    }
}
