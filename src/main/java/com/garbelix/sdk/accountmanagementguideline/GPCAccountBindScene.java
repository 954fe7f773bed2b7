package com.garbelix.sdk.accountmanagementguideline;

import android.content.Context;

/**
 * The guideline's binding scene: the context it shows in and the guideline it belongs to.
 */
public class GPCAccountBindScene {
    /**
     * Both fields are public and final, so a scene cannot change once made.
     */
    public final Context context;
    public final GPCAccountManagementGuideline guideline;

    public GPCAccountBindScene(Context context, GPCAccountManagementGuideline guideline) {
        this.context = context;
        this.guideline = guideline;
    }
}
