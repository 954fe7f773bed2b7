// Stand-in for the MobileAppTracker (MAT) SDK's MATEvent: only the members this project calls.
package com.mobileapptracker;

import java.util.List;

/**
 * An event with its name, level and items; its text is what the tracker stand-in records.
 */
public class MATEvent {
    private final String name;
    private int level;
    private List<MATEventItem> eventItems;

    public MATEvent(String name) {
        this.name = name;
    }

    public MATEvent withLevel(int level) {
        this.level = level;
        return this;
    }

    public MATEvent withEventItems(List<MATEventItem> eventItems) {
        this.eventItems = eventItems;
        return this;
    }

    @Override
    public String toString() {
        return name + (level != 0 ? " level=" + level : "") + (eventItems != null ? " items=" + eventItems : "");
    }
}
