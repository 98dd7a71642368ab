/*
 * Writes one header byte and then the data bytes into the buffer. Nothing is written, not even the
 * header, when data is null or empty.
 */
package com.renledex.pillowsdk.bluetooth;

import java.nio.ByteBuffer;

public final class ByteArrayPacket extends Codec {
    public byte[] data;
    public byte header;

    @Override
    public final ByteBuffer encode(ByteBuffer byteBuffer) {
        if (this.data == null || this.data.length <= 0) {
            return byteBuffer;
        }
        byteBuffer.put(this.header);
        for (byte b : this.data) {
            byteBuffer.put(b);
        }
        return byteBuffer;
    }
}
