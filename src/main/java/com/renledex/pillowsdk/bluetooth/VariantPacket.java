/*
 * Prefixes a body codec with a type byte. Decode reads the type and, when no body is set, creates
 * an IntPair for types 0 and 1. Encode writes the type, then the body.
 */
package com.renledex.pillowsdk.bluetooth;

import java.nio.ByteBuffer;

public final class VariantPacket extends Codec {
    public Codec body;
    public byte type;

    /**
     * The wrapping constructor sets type 0 for any body it is given.
     */
    public VariantPacket(Codec codec) {
        this.type = 0;
        this.body = codec;
    }

    public VariantPacket() {
    }

    @Override
    public final ByteBuffer decode(ByteBuffer byteBuffer) {
        this.type = byteBuffer.get();
        if (this.body == null) {
            switch (this.type) {
                case 0:
                    this.body = new IntPair();
                    break;
                case 1:
                    this.body = new IntPair();
                    break;
                default:
                    // Any other type returns null without reading a body.
                    return null;
            }
        }
        this.body.decode(byteBuffer);
        return byteBuffer;
    }

    @Override
    public final ByteBuffer encode(ByteBuffer byteBuffer) {
        // With no body nothing is written, not even the type byte.
        if (this.body == null) {
            return byteBuffer;
        }
        byteBuffer.put(this.type);
        this.body.encode(byteBuffer);
        return byteBuffer;
    }
}
