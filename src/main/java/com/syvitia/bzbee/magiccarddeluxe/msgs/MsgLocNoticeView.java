package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;

/**
 * Message 10089 from the engine. The game asks to show a notice: its text and title.
 */
public class MsgLocNoticeView {
    public String strContent;
    public String strTitle;

    public MsgLocNoticeView(RawDataInputStream in) {
        // Content comes before title on the wire, the reverse of MsgLocShowView; the order must
        // stay as it is.
        strContent = in.readString();
        strTitle = in.readString();
    }
}
