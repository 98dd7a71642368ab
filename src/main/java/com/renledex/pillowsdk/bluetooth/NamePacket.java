/*
 * Decodes a return code and, when it is zero, skips eight bytes and reads a 13-byte name using the
 * platform default charset. Encode writes nothing.
 */
package com.renledex.pillowsdk.bluetooth;

import java.nio.ByteBuffer;

public final class NamePacket extends Codec {
    public String name;
    public byte retCode;

    @Override
    public final ByteBuffer decode(ByteBuffer byteBuffer) {
        this.retCode = byteBuffer.get();
        byte[] nameBytes = new byte[13];
        if (this.retCode == 0) {
            byteBuffer.get();
            byteBuffer.get();
            byteBuffer.get();
            byteBuffer.get();
            byteBuffer.getInt();
            byteBuffer.get(nameBytes);
            // The string keeps all 13 bytes, so any trailing zero bytes stay in the name.
            this.name = new String(nameBytes);
        }
        return super.decode(byteBuffer);
    }

    @Override
    public final ByteBuffer encode(ByteBuffer byteBuffer) {
        return super.encode(byteBuffer);
    }
}
