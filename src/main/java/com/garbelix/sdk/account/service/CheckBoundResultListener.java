package com.garbelix.sdk.account.service;

import com.garbelix.sdk.error.GPCException;

import java.util.List;

/**
 * The player's bindings, each as its JSON text; null on failure.
 */
public interface CheckBoundResultListener {
    /**
     * The entries are unparsed JSON text, and the caller parses them.
     */
    void onComplete(GPCException exception, List<String> bindings);
}
