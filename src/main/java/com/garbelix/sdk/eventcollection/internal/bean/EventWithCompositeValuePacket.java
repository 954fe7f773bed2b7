/*
 * An event packet variant that reports protocol version "v4", stores its payload under the key
 * "value" and always counts as a single event. Its length is the UTF-8 byte size of its
 * stringified form. Constructor arguments pass unchanged to EventPacket.
 */
package com.garbelix.sdk.eventcollection.internal.bean;

import com.garbelix.sdk.eventcollection.internal.packet.EventPacketContext;
import com.garbelix.util.LogUtils;

import java.io.UnsupportedEncodingException;

public class EventWithCompositeValuePacket extends EventPacket {
    private static final String TAG = "EventWithCompositeValue";

    public EventWithCompositeValuePacket(EventPacketContext context, RawEvent rawEvent, String compositeEvent, int actionSeq, String version, String eventGamePage) {
        super(context, rawEvent, compositeEvent, actionSeq, version, eventGamePage);
    }

    @Override
    public String getVersion() {
        return "v4";
    }

    @Override
    public String getValueKeyName() {
        return "value";
    }

    @Override
    public int getCount() {
        return 1;
    }

    /**
     * The packet is stringified again on each call, and bytes are counted rather than chars, so
     * "é" counts as 2. If UTF-8 were unsupported the length would be 0.
     */
    @Override
    public int getLength() {
        String str = stringify();
        int len = 0;
        try {
            len = str.getBytes("UTF-8").length;
        } catch(UnsupportedEncodingException ex) {
            LogUtils.e(TAG, "",ex);
        }
        return len;
    }
}
