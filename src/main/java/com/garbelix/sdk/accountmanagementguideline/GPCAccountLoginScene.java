package com.garbelix.sdk.accountmanagementguideline;

import android.content.Context;

import com.garbelix.sdk.account.GPCLogin;

/**
 * The guideline's login scene: the context it shows in and the login it drives.
 */
public class GPCAccountLoginScene {
    /**
     * The fields are final, so make a new scene for another context or login.
     */
    public final Context context;
    public final GPCLogin login;

    public GPCAccountLoginScene(Context context, GPCLogin login) {
        this.context = context;
        this.login = login;
    }
}
