package com.garbelix.sdk.notification;

/**
 * A named message posted through the GPCNotificationCenter, with an optional object.
 */
public class GPCNotification {
    private final String name;
    private final Object object;

    /**
     * With this constructor getObject returns null.
     */
    public GPCNotification(String name) {
        this(name, null);
    }

    /**
     * Both fields are fixed at construction.
     */
    public GPCNotification(String name, Object object) {
        this.name = name;
        this.object = object;
    }

    public String getName() {
        return name;
    }

    public Object getObject() {
        return object;
    }
}
