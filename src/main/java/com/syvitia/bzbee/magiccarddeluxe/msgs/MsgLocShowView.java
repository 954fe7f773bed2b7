package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;

/**
 * Message 10023 from the engine. The game asks to show a URL: a web page in the game, or with another app.
 */
public class MsgLocShowView {
    public String strUrl;
    public String strTitle;
    public boolean bOpenWithExternalApp;

    public MsgLocShowView(RawDataInputStream in) {
        strUrl = in.readString();
        strTitle = in.readString();
        // One byte, last on the wire. A nonzero value sends the URL to another app instead of the
        // in-game page.
        bOpenWithExternalApp = in.readBoolean();
    }
}
