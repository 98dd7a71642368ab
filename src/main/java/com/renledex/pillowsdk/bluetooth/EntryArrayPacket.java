/*
 * Decodes a return code and, when it is zero, an unsigned count byte followed by that many
 * five-byte entries, each a tag byte then a four-byte int. A count of 2, for example, consumes ten
 * more bytes.
 */
package com.renledex.pillowsdk.bluetooth;

import java.nio.ByteBuffer;

public final class EntryArrayPacket extends Codec {
    public byte count;
    public ByteIntPair[] entries;
    public byte retCode;

    @Override
    public final ByteBuffer decode(ByteBuffer byteBuffer) {
        this.retCode = byteBuffer.get();
        if (this.retCode == 0) {
            this.count = byteBuffer.get();
            this.entries = new ByteIntPair[(this.count & 255)];
            for (int i = 0; i < this.entries.length; i++) {
                this.entries[i] = new ByteIntPair(byteBuffer.get(), byteBuffer.getInt());
            }
        }
        return byteBuffer;
    }
}
