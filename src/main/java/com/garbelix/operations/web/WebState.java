package com.garbelix.operations.web;

/**
 * The load state of the web Activity's page.
 */
public enum WebState {
    /**
     * Declaration order fixes ordinal(): LOADING 0, SUCCESS 1, ERROR 2.
     */
    LOADING,
    SUCCESS,
    ERROR
}
