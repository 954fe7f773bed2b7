/*
 * Supplies the service host label of an address as a string.
 */
package com.garbelix.operations.migrate.utils.modules.matcher.service;

public interface IURLService {

    String service();
}
