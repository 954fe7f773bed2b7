package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

/**
 * Message 10142 to the engine. Live support (10141) failed with this error code.
 */
public class MsgLocLinkLiveSupportRet extends MsgOutgoing {
    public static final int MSG_ID = 10142;

    public int nErrCode;

    public MsgLocLinkLiveSupportRet(int nErrCode) {
        this.nErrCode = nErrCode;
    }

    @Override
    public int getMsgId() {
        return MSG_ID;
    }

    @Override
    public void write(RawDataOutputStream out) {
        // The whole payload is this one little-endian int, four bytes.
        out.writeInt(nErrCode);
    }
}
