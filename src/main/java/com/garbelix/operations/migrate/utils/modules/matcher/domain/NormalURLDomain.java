/*
 * Holds a domain string fixed at construction and returns it unchanged, null included, from
 * domain().
 */
package com.garbelix.operations.migrate.utils.modules.matcher.domain;

/**
 * A domain given as it is.
 */
public class NormalURLDomain implements IURLDomain {

    private final String domain;

    public NormalURLDomain(String domain) {
        this.domain = domain;
    }

    @Override
    public String domain() {
        return domain;
    }
}
