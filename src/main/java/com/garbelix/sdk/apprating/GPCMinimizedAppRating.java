package com.garbelix.sdk.apprating;

import android.content.Context;

/**
 * The minimized rating flow: the store opens at once.
 */
public class GPCMinimizedAppRating {

    private final GPCDistributorAppStore distributorAppStore;

    public GPCMinimizedAppRating(GPCDistributorAppStore distributorAppStore) {
        this.distributorAppStore = distributorAppStore;
    }

    /**
     * Unlike the standard flow, no confirmation is asked and no feedback can be sent.
     */
    public void openStore(Context context) {
        distributorAppStore.openStore(context);
    }
}
