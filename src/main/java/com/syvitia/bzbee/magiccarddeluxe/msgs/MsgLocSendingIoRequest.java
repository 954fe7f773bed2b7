package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;

/**
 * Message 10024 from the engine. The game asks to send a mail through the mail service: the service's URL,
 * the player's address, the subject and the text.
 */
public class MsgLocSendingIoRequest {
    public String strUrl;
    public String strEmail;
    public String strTitle;
    public String strContent;

    public MsgLocSendingIoRequest(RawDataInputStream in) {
        strUrl = in.readString();
        strEmail = in.readString();
        // The title may be empty. SendingIO needs only the URL, address and content, and refuses
        // the send without them.
        strTitle = in.readString();
        strContent = in.readString();
    }
}
