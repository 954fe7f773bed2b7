package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;

/**
 * Message 10140 from the engine. The game shows or hides the return button of the event page.
 */
public class MsgLocActivityCloseBtn {
    public boolean bClose;

    public MsgLocActivityCloseBtn(RawDataInputStream in) {
        // One byte; any nonzero value reads as true.
        bClose = in.readBoolean();
    }
}
