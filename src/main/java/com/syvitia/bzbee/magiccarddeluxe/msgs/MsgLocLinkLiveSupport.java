package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;

/**
 * Message 10141 from the engine. The game asks to open live support with these parameters (a JSON object).
 */
public class MsgLocLinkLiveSupport {
    public String m_strParamJson;

    public MsgLocLinkLiveSupport(RawDataInputStream in) {
        // Kept as raw JSON text; it is not parsed here, so a malformed object only shows up where
        // it is read.
        m_strParamJson = in.readString();
    }
}
