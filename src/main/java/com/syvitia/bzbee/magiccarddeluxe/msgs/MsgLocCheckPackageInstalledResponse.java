package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

/**
 * Message 10152 to the engine. The answer to 10151: the package asked about and whether it is installed.
 */
public class MsgLocCheckPackageInstalledResponse extends MsgOutgoing {
    public static final int MSG_ID = 10152;

    public String m_packageName;
    public boolean m_bInstalled;

    public MsgLocCheckPackageInstalledResponse(String m_packageName, boolean m_bInstalled) {
        this.m_packageName = m_packageName;
        this.m_bInstalled = m_bInstalled;
    }

    @Override
    public int getMsgId() {
        return MSG_ID;
    }

    @Override
    public void write(RawDataOutputStream out) {
        // Written in the order the engine reads it: the name as length and UTF-8 bytes, then the
        // flag as one byte.
        out.writeString(m_packageName);
        out.writeBoolean(m_bInstalled);
    }
}
