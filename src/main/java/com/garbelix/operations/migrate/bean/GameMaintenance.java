/*
 * Describes a game maintenance notice (state, title, message, bundle URL, time window and server
 * time) and decides with underMaintenance whether maintenance applies now. Only state "1" counts
 * as maintenance; when both ends of the window carry timestamps, the window then narrows it.
 */
package com.garbelix.operations.migrate.bean;

public class GameMaintenance {

    public final static String STATE_MAINTENANCE = "1";

    private String state;
    private String title;
    private String message;
    private String bundleURL;
    private TimePeriod period = new TimePeriod();

    /**
     * May be null; underMaintenance fills it from the device clock when it has no timestamp.
     */
    private EasternStandardTime serverTime;

    @Override
    public String toString() {
        return "GameMaintenance{" +
                "state='" + state + '\'' +
                ", title='" + title + '\'' +
                ", message='" + message + '\'' +
                ", bundleURL='" + bundleURL + '\'' +
                ", period=" + period +
                '}';
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getBundleURL() {
        return bundleURL;
    }

    public void setBundleURL(String bundleURL) {
        this.bundleURL = bundleURL;
    }

    public TimePeriod getPeriod() {
        return period;
    }

    public void setPeriod(TimePeriod period) {
        this.period = period;
    }

    public EasternStandardTime getServerTime() {
        return serverTime;
    }

    public void setServerTime(EasternStandardTime serverTime) {
        this.serverTime = serverTime;
    }

    /**
     * With state "1" and a complete window, the result is whether serverTime falls in the
     * half-open range [start, end). For start 100 and end 200, time 100 is under maintenance and
     * time 200 is not. With state "1" but a missing bound or timestamp, maintenance is assumed.
     * Any other state, including null, gives false.
     */
    public boolean underMaintenance() {
        if (STATE_MAINTENANCE.equals(state)) {
            if (null != this.period && null != this.period.getStartAt() && null != this.period.getEndAt()
                    && null != this.period.getStartAt().getTimestamp() && null != this.period.getEndAt().getTimestamp()) {
                // When no server time is known, the device's current time in seconds is used and
                // stored in the field. Later calls then reuse that same moment instead of reading
                // the clock again.
                if (null == this.serverTime || null == this.serverTime.getTimestamp()) {
                    this.serverTime = new EasternStandardTime();
                    this.serverTime.initWithTimestampOfSecond(System.currentTimeMillis() / 1000L);
                }

                boolean isUnderPeriod = (this.serverTime.getTimestamp() >= this.period.getStartAt().getTimestamp() && this.serverTime.getTimestamp() < this.period.getEndAt().getTimestamp());
                return isUnderPeriod;

            } else {
                return true;
            }
        } else {
            return false;
        }
    }

}
