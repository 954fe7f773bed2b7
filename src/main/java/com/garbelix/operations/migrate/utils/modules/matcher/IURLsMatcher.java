package com.garbelix.operations.migrate.utils.modules.matcher;

import java.util.List;

/**
 * Gives the addresses of a service, in the order they are tried.
 */
public interface IURLsMatcher {

    /**
     * Order is meaningful: callers try the entries from the first one on.
     */
    List<String> URLs();
}
