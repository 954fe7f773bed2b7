package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;

/**
 * Message 10091 from the engine: the player turns one kind of reminder (10001 energy, 10002
 * secret shop, 10003 tower volume, 10004 guild battle) on or off. It travels to PushService as
 * Gson JSON, so it holds only these two fields.
 */
public class MsgLocPushSetting {
    public int nNotificationId;
    public boolean bEnable;

    public MsgLocPushSetting(RawDataInputStream in) {
        nNotificationId = in.readInt();
        // One byte after the four-byte id, so the payload is five bytes. Any nonzero byte turns
        // the reminder on.
        bEnable = in.readBoolean();
    }
}
