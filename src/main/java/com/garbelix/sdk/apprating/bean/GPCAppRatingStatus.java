package com.garbelix.sdk.apprating.bean;

/**
 * The app rating status that GPCAppRating works with.
 */
public class GPCAppRatingStatus {

    /**
     * Fixed at construction; a new mode needs a new status.
     */
    private final GPCAppRatingMode mode;

    public GPCAppRatingStatus(GPCAppRatingMode mode) {
        this.mode = mode;
    }

    public GPCAppRatingMode getMode() {
        return mode;
    }
}
