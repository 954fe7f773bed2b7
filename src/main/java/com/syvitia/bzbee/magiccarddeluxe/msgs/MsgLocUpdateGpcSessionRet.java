package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

/**
 * Message 10302 to the engine. The answer to 10301: the result code (0 when the session is there).
 */
public class MsgLocUpdateGpcSessionRet extends MsgOutgoing {
    public static final int MSG_ID = 10302;

    public int nCode;

    public MsgLocUpdateGpcSessionRet(int nCode) {
        this.nCode = nCode;
    }

    @Override
    public int getMsgId() {
        return MSG_ID;
    }

    @Override
    public void write(RawDataOutputStream out) {
        // A four-byte little-endian int: 0 means the session is set, any other value is an error.
        out.writeInt(nCode);
    }
}
