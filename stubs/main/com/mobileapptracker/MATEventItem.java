// Stand-in for the MobileAppTracker (MAT) SDK's MATEventItem: only the members this project calls.
package com.mobileapptracker;

/**
 * An item of an event: its name and two attributes.
 */
public class MATEventItem {
    private final String item;
    private String attribute1;
    private String attribute2;

    public MATEventItem(String item) {
        this.item = item;
    }

    public MATEventItem withAttribute1(String attribute1) {
        this.attribute1 = attribute1;
        return this;
    }

    public MATEventItem withAttribute2(String attribute2) {
        this.attribute2 = attribute2;
        return this;
    }

    @Override
    public String toString() {
        return item + "/" + attribute1 + "/" + attribute2;
    }
}
