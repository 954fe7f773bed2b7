package com.garbelix.sdk.apprating.bean;

/**
 * How the app asks for a rating: not at all, the full flow (store or feedback), or the store alone.
 */
public enum GPCAppRatingMode {
    Disable,
    Standard,
    /**
     * Minimized skips both the confirmation and the feedback form.
     */
    Minimized
}
