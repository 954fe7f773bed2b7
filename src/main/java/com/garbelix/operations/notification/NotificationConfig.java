package com.garbelix.operations.notification;

/**
 * What a notification of an operations module shows: its texts, time and icons, and the ticket
 * it is about (ticket pushes).
 */
public class NotificationConfig {
    private String title;
    private String content;
    /**
     * Fixed when the object is made, not when the notification is shown; there is no setter.
     */
    private long when = System.currentTimeMillis();
    private int smallIcon;
    private int largeIcon;
    private String ticketId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getWhen() {
        return when;
    }

    public int getSmallIcon() {
        return smallIcon;
    }

    public void setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
    }

    public int getLargeIcon() {
        return largeIcon;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }
}
