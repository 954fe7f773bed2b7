package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

/**
 * Message 10025 to the engine. The answer to 10024: the mail service's result code (0 sent) and its message.
 */
public class MsgLocSendingIoResponse extends MsgOutgoing {
    public static final int MSG_ID = 10025;

    /**
     * 0 when the service sent the mail. Otherwise it is the service's own code, or 1 when
     * SendingIO failed before getting an answer.
     */
    public int nCode;
    public String strMsg;

    public MsgLocSendingIoResponse(int nCode, String strMsg) {
        this.nCode = nCode;
        this.strMsg = strMsg;
    }

    @Override
    public int getMsgId() {
        return MSG_ID;
    }

    @Override
    public void write(RawDataOutputStream out) {
        out.writeInt(nCode);
        // Int first, then the string, matching the engine's read order.
        out.writeString(strMsg);
    }
}
