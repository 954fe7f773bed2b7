package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;

/**
 * Message 10092 from the engine. The game asks to show an event (activity) page.
 */
public class MsgLocActivityView {
    public String strUrl;

    public MsgLocActivityView(RawDataInputStream in) {
        // Never null; an absent URL reads as the empty string.
        strUrl = in.readString();
    }
}
