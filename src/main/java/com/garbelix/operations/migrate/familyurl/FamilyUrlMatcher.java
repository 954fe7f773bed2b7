package com.garbelix.operations.migrate.familyurl;

import com.garbelix.operations.migrate.utils.modules.matcher.BaseURLMatcher;
import com.garbelix.operations.migrate.utils.modules.matcher.domain.IURLDomain;
import com.garbelix.operations.migrate.utils.modules.matcher.scheme.IURLScheme;
import com.garbelix.operations.migrate.utils.modules.matcher.service.IURLService;

/**
 * The https address of a service in a family domain: https://service.domain.
 */
public class FamilyUrlMatcher extends BaseURLMatcher {

    private final IURLService service;
    private final IURLDomain domain;

    public FamilyUrlMatcher(IURLService service, IURLDomain domain) {
        this.service = service;
        this.domain = domain;
    }

    @Override
    public IURLScheme scheme() {
        return new IURLScheme() {
            @Override
            public String scheme() {
                return "https";
            }
        };
    }

    @Override
    public IURLService service() {
        return service;
    }

    @Override
    public IURLDomain domain() {
        return domain;
    }
}
