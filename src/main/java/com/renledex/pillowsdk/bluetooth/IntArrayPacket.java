/*
 * Decodes a four-byte offset, two-byte flags and two-byte count, then count unsigned 16-bit
 * values. A count of zero, or one whose top bit is set, leaves values as they were.
 */
package com.renledex.pillowsdk.bluetooth;

import java.nio.ByteBuffer;

public final class IntArrayPacket extends Codec {
    public short count;
    public short flags;
    public int offset;
    public int[] values;

    @Override
    public final ByteBuffer decode(ByteBuffer byteBuffer) {
        this.offset = byteBuffer.getInt();
        this.flags = byteBuffer.getShort();
        this.count = byteBuffer.getShort();
        if (this.count > 0) {
            this.values = new int[(this.count & 65535)];
            for (int i = 0; i < this.values.length; i++) {
                this.values[i] = byteBuffer.getShort() & 65535;
            }
        }
        return byteBuffer;
    }
}
