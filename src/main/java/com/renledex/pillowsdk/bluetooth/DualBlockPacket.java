/*
 * Decodes a return-code byte and, when it is zero, two BytePairRecord blocks back to back, primary
 * first. The secondary block starts where the primary's decode leaves the position.
 */
package com.renledex.pillowsdk.bluetooth;

import java.nio.ByteBuffer;

public final class DualBlockPacket extends Codec {
    public BytePairRecord primary;
    public BytePairRecord secondary;
    public byte retCode;

    @Override
    public final ByteBuffer decode(ByteBuffer byteBuffer) {
        this.retCode = byteBuffer.get();
        if (this.retCode == 0) {
            // Records already set are reused and decoded in place; new ones are created only when
            // null.
            if (this.primary == null) {
                this.primary = new BytePairRecord();
            }
            if (this.secondary == null) {
                this.secondary = new BytePairRecord();
            }
            this.primary.decode(byteBuffer);
            this.secondary.decode(byteBuffer);
        }
        return byteBuffer;
    }
}
