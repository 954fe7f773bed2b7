package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;

/**
 * Message 10038 from the engine. The game asks to write an e-mail: the mail URL (mailto:...), its subject
 * and text.
 */
public class MsgSendEmail {
    public String strUrl;
    public String strTitle;
    public String strContent;

    public MsgSendEmail(RawDataInputStream in) {
        // Read URL, subject, then text. Each is never null; an absent one reads as empty.
        strUrl = in.readString();
        strTitle = in.readString();
        strContent = in.readString();
    }
}
