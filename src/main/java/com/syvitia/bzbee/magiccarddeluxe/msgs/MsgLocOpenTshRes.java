package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;

/**
 * Message 10303 from the engine. The game asks to open the customer-service ticket panel; the message has
 * no fields.
 */
public class MsgLocOpenTshRes {
    /**
     * Takes the stream like the other incoming messages but reads nothing from it.
     */
    public MsgLocOpenTshRes(RawDataInputStream in) {
    }
}
