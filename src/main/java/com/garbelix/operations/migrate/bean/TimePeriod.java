package com.garbelix.operations.migrate.bean;

/**
 * A span of time in Eastern Standard Time: from its start (inclusive) to its end (exclusive).
 */
public class TimePeriod {

    /**
     * Either bound stays null until it is set. Nothing here checks that the start comes before the
     * end.
     */
    private EasternStandardTime startAt;
    private EasternStandardTime endAt;

    public EasternStandardTime getStartAt() {
        return startAt;
    }

    public void setStartAt(EasternStandardTime startAt) {
        this.startAt = startAt;
    }

    public EasternStandardTime getEndAt() {
        return endAt;
    }

    public void setEndAt(EasternStandardTime endAt) {
        this.endAt = endAt;
    }

    @Override
    public String toString() {
        // This relies on EasternStandardTime's toString and prints "null" for an unset bound.
        return "TimePeriod{startAt=" + startAt + ", endAt=" + endAt + '}';
    }
}
