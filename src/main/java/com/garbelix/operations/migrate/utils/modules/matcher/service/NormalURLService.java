package com.garbelix.operations.migrate.utils.modules.matcher.service;

/**
 * A service host label given as it is.
 */
public class NormalURLService implements IURLService {

    private final String service;

    /**
     * Kept exactly as given, with no checking; a null stays null.
     */
    public NormalURLService(String service) {
        this.service = service;
    }

    @Override
    public String service() {
        return service;
    }
}
