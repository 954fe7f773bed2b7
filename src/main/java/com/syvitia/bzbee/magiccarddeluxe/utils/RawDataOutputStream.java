/*
 * Builds a byte message in one growing in-memory buffer. Booleans take one byte, shorts, ints and
 * longs are little-endian, and strings and int arrays carry an int count before their contents.
 * Each writer appends at the end and returns this, so chained calls lay the fields out in call
 * order. toByteArray copies out what has been written so far.
 */
package com.syvitia.bzbee.magiccarddeluxe.utils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Writes the fields of a message for the engine in the channel's byte format (see
 * RawDataInputStream). A null string is written as an empty one, a null array as an empty one.
 */
public class RawDataOutputStream {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public RawDataOutputStream writeBoolean(boolean value) {
        out.write(value ? 1 : 0);
        return this;
    }

    public RawDataOutputStream writeShort(int value) {
        // The int is cut to its low 16 bits before writing, so 0x12345 is written as the two bytes
        // 0x45, 0x23.
        return put(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) value));
    }

    public RawDataOutputStream writeInt(int value) {
        return put(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value));
    }

    public RawDataOutputStream writeLong(long value) {
        return put(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value));
    }

    public RawDataOutputStream writeString(String value) {
        // The prefix counts UTF-8 bytes, not characters, so "é" writes the length 2 and then two
        // bytes.
        byte[] bytes = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        writeInt(bytes.length);
        out.write(bytes, 0, bytes.length);
        return this;
    }

    public RawDataOutputStream writeIntArray(int[] values) {
        int[] array = values == null ? new int[0] : values;
        writeInt(array.length);
        for (int value : array) {
            writeInt(value);
        }
        return this;
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    private RawDataOutputStream put(ByteBuffer buffer) {
        // The buffer was sized to fit its one value exactly, so its whole backing array, up to
        // capacity, is the value.
        out.write(buffer.array(), 0, buffer.capacity());
        return this;
    }
}
