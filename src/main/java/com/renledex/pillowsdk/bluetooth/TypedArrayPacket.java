/*
 * Decodes a return code and, when it is zero, a type byte and a two-byte count followed by that
 * many items. Type 0 items are RecordEntry, eleven bytes each. Type 1 items are IntTriple, twelve
 * bytes each.
 */
package com.renledex.pillowsdk.bluetooth;

import java.nio.ByteBuffer;

public final class TypedArrayPacket extends Codec {
    public short count;
    public Codec[] items;
    public byte retCode;
    public byte type;

    @Override
    public final ByteBuffer decode(ByteBuffer byteBuffer) {
        this.retCode = byteBuffer.get();
        if (this.retCode == 0) {
            this.type = byteBuffer.get();
            this.count = byteBuffer.getShort();
            if (this.count <= 0) {
                this.items = null;
            } else if (this.items != null) {
                for (int i = 0; i < this.items.length; i++) {
                    if (this.items[i] != null) {
                        this.items[i].decode(byteBuffer);
                    }
                }
            } else {
                switch (this.type) {
                    case 0:
                        this.items = new RecordEntry[(this.count & 65535)];
                        for (int i2 = 0; i2 < this.items.length; i2++) {
                            this.items[i2] = new RecordEntry();
                            this.items[i2].decode(byteBuffer);
                        }
                        break;
                    case 1:
                        this.items = new IntTriple[(this.count & 65535)];
                        for (int i3 = 0; i3 < this.items.length; i3++) {
                            this.items[i3] = new IntTriple();
                            this.items[i3].decode(byteBuffer);
                        }
                        break;
                    default:
                        // Any other type returns null instead of the buffer, after the return
                        // code, type and count have already been consumed.
                        return null;
                }
            }
        }
        return byteBuffer;
    }

    @Override
    public final String toString() {
        return "[retCode:" + this.retCode + ",type:" + this.type + ",count:" + this.count + "]";
    }
}
