package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;

/**
 * Message 10017 from the engine. The game asks to update itself: the URL of the new version.
 */
public class MsgLocUpdateRequest {
    public String strUrl;

    public MsgLocUpdateRequest(RawDataInputStream in) {
        // Never null; an empty URL reads as the empty string.
        strUrl = in.readString();
    }
}
