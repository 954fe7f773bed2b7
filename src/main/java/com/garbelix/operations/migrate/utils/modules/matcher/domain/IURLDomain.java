/*
 * Supplies the domain part of a service address as a string.
 */
package com.garbelix.operations.migrate.utils.modules.matcher.domain;

public interface IURLDomain {

    String domain();
}
