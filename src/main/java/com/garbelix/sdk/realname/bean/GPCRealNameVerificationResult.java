package com.garbelix.sdk.realname.bean;

/**
 * The player's real-name verification as the server last told it.
 */
public class GPCRealNameVerificationResult {
    /**
     * Unknown rather than null until set, so a fresh result reads as unknown.
     */
    private GPCRealNameVerificationState state = GPCRealNameVerificationState.GPCRealNameVerificationUnknown;
    private boolean minor;
    /**
     * 0 until set; it is read together with minor.
     */
    private int juvenilesLevel;
    private String pi;
    private boolean holiday;
    private long duration;
    private long expiresAt;

    public GPCRealNameVerificationState getState() {
        return state;
    }

    public void setState(GPCRealNameVerificationState state) {
        this.state = state;
    }

    public boolean isMinor() {
        return minor;
    }

    public void setMinor(boolean minor) {
        this.minor = minor;
    }

    /**
     * The age band of a minor, which picks the minor's purchase caps.
     */
    public int getJuvenilesLevel() {
        return juvenilesLevel;
    }

    public void setJuvenilesLevel(int juvenilesLevel) {
        this.juvenilesLevel = juvenilesLevel;
    }

    /**
     * The player's identity as the authority's anti-addiction system knows it.
     */
    public String getPi() {
        return pi;
    }

    public void setPi(String pi) {
        this.pi = pi;
    }

    /**
     * Whether today is a legal holiday (minors then have their holiday play time).
     */
    public boolean isHoliday() {
        return holiday;
    }

    public void setHoliday(boolean holiday) {
        this.holiday = holiday;
    }

    /**
     * How long (seconds) the state may be kept.
     */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Until when (epoch seconds, 0 when not told) the state may be kept.
     */
    public long getExpiresAt() {
        // Multiply by 1000 for the listener's expireTime, e.g. 1,700,000,000 s becomes
        // 1,700,000,000,000 ms.
        return expiresAt;
    }

    public void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    @Override
    public String toString() {
        // pi is left out, so logging a result does not write the player's identity.
        return "GPCRealNameVerificationResult{state=" + state + ", minor=" + minor + ", juvenilesLevel=" + juvenilesLevel
                + ", holiday=" + holiday + ", duration=" + duration + ", expiresAt=" + expiresAt + '}';
    }
}
