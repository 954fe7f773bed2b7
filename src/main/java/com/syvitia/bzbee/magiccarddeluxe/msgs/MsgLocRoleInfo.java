package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;

/**
 * Message 10029 from the engine. The player's role is known: the player's id and the key the payment of
 * this role uses.
 */
public class MsgLocRoleInfo {
    public String strIggId;
    public String strAndroidPaymentKey;

    public MsgLocRoleInfo(RawDataInputStream in) {
        // Read id first, then key. Neither is ever null; an absent one reads as the empty string.
        strIggId = in.readString();
        strAndroidPaymentKey = in.readString();
    }
}
