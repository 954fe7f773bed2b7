/*
 * Supplies the scheme part of a service address as a string.
 */
package com.garbelix.operations.migrate.utils.modules.matcher.scheme;

public interface IURLScheme {

    String scheme();
}
