package com.syvitia.bzbee.magiccarddeluxe.msgs;

import com.syvitia.bzbee.magiccarddeluxe.utils.RawDataOutputStream;

/**
 * A message to the engine: its id and its fields, written in order.
 */
public abstract class MsgOutgoing {
    public abstract int getMsgId();

    /**
     * Write the fields in exactly the order the engine reads them. Nothing else is added around
     * them; the id travels separately.
     */
    public abstract void write(RawDataOutputStream out);
}
