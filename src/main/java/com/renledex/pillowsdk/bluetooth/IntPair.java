/*
 * Reads and writes two four-byte ints, first then second, eight bytes in all. VariantPacket
 * creates one as its body when decoding type 0 or 1.
 */
package com.renledex.pillowsdk.bluetooth;

import java.nio.ByteBuffer;

public final class IntPair extends Codec {
    public int first;
    public int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public IntPair() {
    }

    @Override
    public final ByteBuffer decode(ByteBuffer byteBuffer) {
        this.first = byteBuffer.getInt();
        this.second = byteBuffer.getInt();
        return byteBuffer;
    }

    @Override
    public final ByteBuffer encode(ByteBuffer byteBuffer) {
        byteBuffer.putInt(this.first);
        byteBuffer.putInt(this.second);
        return byteBuffer;
    }
}
