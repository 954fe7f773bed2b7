package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;

/**
 * Message 10151 from the engine. The game asks whether a package is installed.
 */
public class MsgLocCheckPackageInstalledRequest {
    public String m_packageName;

    public MsgLocCheckPackageInstalledRequest(RawDataInputStream in) {
        // Never null; a missing name reads as the empty string.
        m_packageName = in.readString();
    }
}
