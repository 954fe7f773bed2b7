package com.syvitia.bzbee.magiccarddeluxe.utils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads the fields of a message that the engine sent, in the channel's byte format (the one
 * RawDataOutputStream writes): little-endian numbers, a boolean as one byte, a string as its
 * UTF-8 byte length (int) and the bytes, an array as its element count (int) and the elements.
 * Reading past the end throws BufferUnderflowException.
 */
public class RawDataInputStream {
    private final ByteBuffer buffer;

    public RawDataInputStream(byte[] data) {
        // Null data reads as an empty message, so the first read throws BufferUnderflowException
        // rather than NullPointerException.
        buffer = ByteBuffer.wrap(data == null ? new byte[0] : data).order(ByteOrder.LITTLE_ENDIAN);
    }

    public boolean readBoolean() {
        return buffer.get() != 0;
    }

    public int readUnsignedShort() {
        // The mask keeps 0xFFFF as 65535 instead of -1.
        return buffer.getShort() & 0xFFFF;
    }

    public int readInt() {
        return buffer.getInt();
    }

    public long readLong() {
        return buffer.getLong();
    }

    public String readString() {
        // The length counts UTF-8 bytes, not characters; a length of 0 gives the empty string.
        byte[] bytes = new byte[readLength()];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public int[] readIntArray() {
        // The count is checked against the bytes left, not four bytes per element. A count too
        // large for the data still ends in BufferUnderflowException, thrown from getInt.
        int[] values = new int[readLength()];
        for (int i = 0; i < values.length; i++) {
            values[i] = buffer.getInt();
        }
        return values;
    }

    private int readLength() {
        int length = buffer.getInt();
        // A length beyond the bytes left is a broken message, not a huge one.
        if (length < 0 || length > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
        return length;
    }
}
