package com.garbelix.operations.migrate.utils.modules.matcher.query;

/**
 * The path and query after the host; empty for none.
 */
public interface IURLQuery {

    /**
     * An empty string, not null, when there is none, as EmptyQuery returns.
     */
    String query();
}
