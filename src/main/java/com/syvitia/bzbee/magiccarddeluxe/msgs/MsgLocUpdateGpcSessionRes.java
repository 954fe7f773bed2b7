package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;

/**
 * Message 10301 from the engine. The game hands over the player's platform session: the user id and its
 * access token.
 */
public class MsgLocUpdateGpcSessionRes {
    public String CurIggid;
    public String CurAccessToken;

    public MsgLocUpdateGpcSessionRes(RawDataInputStream in) {
        // User id first, then token. Both are never null, so an absent token reads as the empty
        // string.
        CurIggid = in.readString();
        CurAccessToken = in.readString();
    }
}
