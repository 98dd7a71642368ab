/*
 * Reads and writes three four-byte ints in order, twelve bytes per item. TypedArrayPacket decodes
 * arrays of these when its type byte is 1.
 */
package com.renledex.pillowsdk.bluetooth;

import java.nio.ByteBuffer;

public final class IntTriple extends Codec {
    public int first;
    public int second;
    public int third;

    @Override
    public final ByteBuffer decode(ByteBuffer byteBuffer) {
        this.first = byteBuffer.getInt();
        this.second = byteBuffer.getInt();
        this.third = byteBuffer.getInt();
        return byteBuffer;
    }

    @Override
    public final ByteBuffer encode(ByteBuffer byteBuffer) {
        byteBuffer.putInt(this.first);
        byteBuffer.putInt(this.second);
        byteBuffer.putInt(this.third);
        return byteBuffer;
    }
}
