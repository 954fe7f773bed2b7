package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

/**
 * Message 10039 to the engine. There is no e-mail app on the device (the answer to 10038 when no mail can
 * be written).
 */
public class MsgNotEmailTool extends MsgOutgoing {
    public static final int MSG_ID = 10039;

    public MsgNotEmailTool() {
    }

    @Override
    public int getMsgId() {
        return MSG_ID;
    }

    /**
     * No fields: the id alone carries the meaning, so the payload is zero bytes.
     */
    @Override
    public void write(RawDataOutputStream out) {
    }
}
