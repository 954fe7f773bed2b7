package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataInputStream;

/**
 * Message 10200 from the engine. A game action (level reached, lobby entered, guild events, milestones...)
 * with its data.
 */
public class MsgLocAction {
    public int m_usAction;
    public long m_data1;
    public String m_data2;
    public long m_data3;

    public MsgLocAction(RawDataInputStream in) {
        // The action is unsigned 16-bit, 0 to 65535. The read order is the wire order and must
        // match the engine's.
        m_usAction = in.readUnsignedShort();
        m_data1 = in.readLong();
        m_data2 = in.readString();
        m_data3 = in.readLong();
    }
}
