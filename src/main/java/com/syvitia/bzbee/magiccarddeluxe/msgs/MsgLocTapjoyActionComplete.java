package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;

/**
 * Message 10120 from the engine. The player completed a Tapjoy action.
 */
public class MsgLocTapjoyActionComplete {
    public String m_actionId;

    public MsgLocTapjoyActionComplete(RawDataInputStream in) {
        // The action id as sent; never null.
        m_actionId = in.readString();
    }
}
