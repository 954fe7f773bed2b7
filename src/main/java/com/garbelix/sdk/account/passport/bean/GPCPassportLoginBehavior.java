package com.garbelix.sdk.account.passport.bean;

/**
 * How the passport login is shown: the account web pages in the SDK's web view, or natively.
 */
public enum GPCPassportLoginBehavior {
    /**
     * Shows the account web pages inside the SDK's web view.
     */
    GPCPassportLoginBehaviorBrowser,
    GPCPassportLoginBehaviorNative
}
