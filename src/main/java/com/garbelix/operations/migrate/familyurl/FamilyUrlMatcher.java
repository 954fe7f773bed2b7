package com.garbelix.operations.migrate.familyurl;

import com.garbelix.operations.migrate.utils.modules.matcher.BaseURLMatcher;
import com.garbelix.operations.migrate.utils.modules.matcher.domain.IURLDomain;
import com.garbelix.operations.migrate.utils.modules.matcher.scheme.IURLScheme;
import com.garbelix.operations.migrate.utils.modules.matcher.service.IURLService;

/**
 * The address of a service in a family domain: https://service.domain. A domain given as a base
 * URL (with its scheme, e.g. "http://127.0.0.1:17990") holds its services as paths below it:
 * base/service.
 */
public class FamilyUrlMatcher extends BaseURLMatcher {

    private static final String SCHEME_SEPARATOR = "://";

    private final IURLService service;
    private final IURLDomain domain;

    public FamilyUrlMatcher(IURLService service, IURLDomain domain) {
        this.service = service;
        this.domain = domain;
    }

    @Override
    public String URL() {
        String base = domain.domain();
        // Only a domain containing "://" counts as a base URL. A plain host takes the base class's
        // address.
        if (base != null && base.contains(SCHEME_SEPARATOR)) {
            if (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
            return base + "/" + service.service();
        }
        return super.URL();
    }

    @Override
    public IURLScheme scheme() {
        return new IURLScheme() {
            @Override
            public String scheme() {
                // Plain hosts always use https. A base URL keeps its own scheme, e.g. http.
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
