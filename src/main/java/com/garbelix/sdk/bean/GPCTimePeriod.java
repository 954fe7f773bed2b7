/*
 * A mutable holder of two GPCEasternStandardTime bounds; both stay null until set, and the setters
 * accept any pair without checking their order.
 */
package com.garbelix.sdk.bean;

/**
 * A span of time from startAt to endAt.
 */
public class GPCTimePeriod {
    private GPCEasternStandardTime startAt;
    private GPCEasternStandardTime endAt;

    public GPCEasternStandardTime getStartAt() {
        return startAt;
    }

    public void setStartAt(GPCEasternStandardTime startAt) {
        this.startAt = startAt;
    }

    public GPCEasternStandardTime getEndAt() {
        return endAt;
    }

    public void setEndAt(GPCEasternStandardTime endAt) {
        this.endAt = endAt;
    }
}
