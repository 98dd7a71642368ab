/*
 * Fixed eleven-byte record: a four-byte timestamp, two-byte interval, four-byte count and one mode
 * byte, read and written in that same order. TypedArrayPacket decodes arrays of these for type 0.
 */
package com.renledex.pillowsdk.bluetooth;

import java.nio.ByteBuffer;

public final class RecordEntry extends Codec {
    public byte mode;
    public int count;
    public int timestamp;
    public short interval;

    @Override
    public final ByteBuffer decode(ByteBuffer byteBuffer) {
        this.timestamp = byteBuffer.getInt();
        this.interval = byteBuffer.getShort();
        this.count = byteBuffer.getInt();
        this.mode = byteBuffer.get();
        return byteBuffer;
    }

    @Override
    public final ByteBuffer encode(ByteBuffer byteBuffer) {
        byteBuffer.putInt(this.timestamp);
        byteBuffer.putShort(this.interval);
        byteBuffer.putInt(this.count);
        byteBuffer.put(this.mode);
        return byteBuffer;
    }
}
