package com.syvitia.bzbee.magiccarddeluxe;

import com.google.gson.Gson;

/**
 * The reminder schedule that PushService works from: MsgLocPushService with the time it was
 * synced (ms since the epoch). It travels to the service and into its preferences as JSON.
 */
public class PushServiceTask {
    /**
     * Holds the sync time, which MsgLocPushService does not carry.
     */
    public long mLastSynDate;

    public int mLastSynEnergy;
    public int mMaxEnergy;
    public int mRecoverTimeInSecond;
    public int mRecoverEnergyEachTime;
    public String mMsgEnergy;
    public String mMsgSecretShop;
    public int mTimeZoneInMinute;
    public int mCountRefreshTime;
    public int[] mRefreshTime;

    public int mLastSynTowerVolumn;
    public int mMaxTowerVolumn;
    public int mRecoverTowerVolumnInSecond;
    public int mRecoverTowerVolumnEachTime;
    public String mMsgTowerVolumn;

    public String mMsgGuildBattle;
    public int mCountGuildBattleStartTime;
    public int[] mGuildBattleStartTime;

    /**
     * Gson writes the public fields under their names, so renaming a field drops its value from
     * JSON already stored in the preferences.
     */
    public String toJsonString() {
        return new Gson().toJson(this);
    }

    /** The task of the JSON; null for JSON that holds none. */
    public static PushServiceTask fromJsonString(String json) {
        try {
            // Malformed JSON yields null rather than an exception, so callers must check the
            // result.
            return new Gson().fromJson(json, PushServiceTask.class);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
