package com.garbelix.sdk.eventcollection.bean;

/**
 * The level of an event. The config's "levels" is a nine-bit mask with one bit per level; an event
 * is sent only when its level's bit is set.
 */
public enum GPCEventImportance {
    INFO(0),
    WARNING(1);

    private final int level;

    GPCEventImportance(int level) {
        this.level = level;
    }

    /**
     * The bit of this level in the "levels" mask.
     */
    public int getMask() {
        // INFO gives 1 and WARNING gives 2, so a "levels" value of 3 lets both through.
        return 1 << level;
    }
}
