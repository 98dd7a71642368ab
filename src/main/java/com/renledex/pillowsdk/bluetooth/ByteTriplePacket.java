/*
 * Decodes a return-code byte, and reads the major and minor bytes only when that code is zero. On
 * a non-zero code those fields keep their earlier values.
 */
package com.renledex.pillowsdk.bluetooth;

import java.nio.ByteBuffer;

public final class ByteTriplePacket extends Codec {
    public byte major;
    public byte minor;
    public byte retCode;

    @Override
    public final ByteBuffer decode(ByteBuffer byteBuffer) {
        this.retCode = byteBuffer.get();
        if (this.retCode == 0) {
            this.major = byteBuffer.get();
            this.minor = byteBuffer.get();
        }
        return byteBuffer;
    }
}
