/*
 * Decodes message 10090 by reading each field from the stream in declaration order, so this order
 * must match the byte order the engine writes. Each refresh-time and guild-battle list comes with
 * a count that is read as a separate int. readIntArray then reads the array's own length prefix. A
 * message that ends early throws BufferUnderflowException from the stream.
 */
package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;

/**
 * Message 10090 from the engine. The reminder schedule: energy, secret shop refresh times, tower volume and
 * guild battle start times.
 */
public class MsgLocPushService {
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

    public MsgLocPushService(RawDataInputStream in) {
        mLastSynEnergy = in.readInt();
        mMaxEnergy = in.readInt();
        mRecoverTimeInSecond = in.readInt();
        mRecoverEnergyEachTime = in.readInt();
        mMsgEnergy = in.readString();
        mMsgSecretShop = in.readString();
        mTimeZoneInMinute = in.readInt();
        // The count is its own int, and the array's length prefix follows it, so the bytes hold
        // both values.
        mCountRefreshTime = in.readInt();
        mRefreshTime = in.readIntArray();
        mLastSynTowerVolumn = in.readInt();
        mMaxTowerVolumn = in.readInt();
        mRecoverTowerVolumnInSecond = in.readInt();
        mRecoverTowerVolumnEachTime = in.readInt();
        mMsgTowerVolumn = in.readString();
        mMsgGuildBattle = in.readString();
        mCountGuildBattleStartTime = in.readInt();
        mGuildBattleStartTime = in.readIntArray();
    }
}
