/*
 * Holds a maintenance notice and decides in underMaintenance whether it applies at this moment.
 * The decision compares serverTime, or local time when no server time is set, with the period's
 * start and end timestamps. The end is excluded: with a period of 100 to 200, times 100 through
 * 199 count and 200 does not.
 */
package com.garbelix.sdk.bean;

public class GPCGameMaintenance {

    public static final String STATE_MAINTENANCE = "1"; // 1: in maintenance
    private String bundleURL;
    private String message;
    private GPCTimePeriod period = new GPCTimePeriod();
    // 用來存儲 api server 的時間
    private GPCEasternStandardTime serverTime;
    private String state;
    private String title;

    public String getBundleURL() {
        return bundleURL;
    }

    public String getMessage() {
        return message;
    }

    public GPCTimePeriod getPeriod() {
        return period;
    }

    public GPCEasternStandardTime getServerTime() {
        return serverTime;
    }

    public String getState() {
        return state;
    }

    public String getTitle() {
        return title;
    }

    public void setBundleURL(String bundleURL) {
        this.bundleURL = bundleURL;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPeriod(GPCTimePeriod period) {
        this.period = period;
    }

    public void setServerTime(GPCEasternStandardTime serverTime) {
        this.serverTime = serverTime;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // serverTime is not included in this text.
        return "GPCGameMaintenance{" +
                "state='" + state + '\'' +
                ", title='" + title + '\'' +
                ", message='" + message + '\'' +
                ", bundleURL='" + bundleURL + '\'' +
                ", period=" + period +
                '}';
    }

    /**
     * 依照現在時間判斷是否與 maintenance 的期間重疊, 是否在 maintenance 中.
     * 期間 ps 的給法, 前閉後開, 意思是說 A <= 現在 < B 的時候, 才判斷為 in maintenance
     */
    public boolean underMaintenance() {
        // state = "1" 表示在 maintenance 中
        if (!STATE_MAINTENANCE.equals(state)) {
            // Any state other than "1", including null, means no maintenance, whatever the period
            // says.
            return false;
        }

        // 期間資料不完整時, 直接視為 maintenance 中
        if (period == null
                || period.getStartAt() == null
                || period.getEndAt() == null
                || period.getStartAt().getTimestamp() == null
                || period.getEndAt().getTimestamp() == null) {
            // A null period, or one missing either timestamp, therefore counts as ongoing
            // maintenance.
            return true;
        }


        // 沒有服務器時間時, 改用本機現在時間
        if (serverTime == null || serverTime.getTimestamp() == null) {
            // The fallback is stored in serverTime, so later calls on this object compare against
            // that same moment, not a fresh clock reading.
            serverTime = new GPCEasternStandardTime();
            // Milliseconds are divided by 1000 to get whole seconds for initWithTimestampOfSecond.
            long currentTime = System.currentTimeMillis() / 1000;
            serverTime.initWithTimestampOfSecond(currentTime);
        }

        // 只有在時間區間內才判斷為 maintenance 中
        return serverTime.getTimestamp() >= period.getStartAt().getTimestamp() && serverTime.getTimestamp() < period.getEndAt().getTimestamp();
    }
}
