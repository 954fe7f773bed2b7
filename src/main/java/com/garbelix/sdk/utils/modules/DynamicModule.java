package com.garbelix.sdk.utils.modules;

import android.content.Context;

import com.garbelix.sdk.GPCConfiguration;

import java.util.Arrays;
import java.util.List;

/**
 * Holds the parts of the SDK that live only while it runs (the payment's shared state); they start anew with
 * each start of the SDK.
 */
public class DynamicModule implements Module {
    /**
     * ModulesManager makes a new DynamicModule on each init, so every start gets a fresh
     * PaymentModule.
     */
    private final List<Object> modules = Arrays.<Object>asList(new PaymentModule());

    /**
     * The held part of this class, or null.
     */
    public <T> T module(Class<T> moduleClass) {
        // The first match wins, and a superclass or interface also matches, so list order decides.
        for (Object module : modules) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        return null;
    }

    @Override
    public void onPreInit(Context context, GPCConfiguration configuration) {
    }

    @Override
    public void onAsyncInit() {
    }

    @Override
    public void onDelayedInit() {
    }

    @Override
    public void onInitFinish() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onGameIdChange(String oldId, String newId) {
    }

    @Override
    public void onSessionIdChange(String oldId, String newId) {
    }

    @Override
    public void onUserIdChange(String oldId, String newId) {
    }
}
