package com.garbelix.operations.migrate.notification;

/**
 * A named message posted through the NotificationCenter, with an optional object.
 */
public class Notification {

    private final String name;
    private final Object object;

    /**
     * Neither value is checked, so either may be null. Both fields are final after construction.
     */
    public Notification(String name, Object object) {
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
