/*
 * Decodes a return-code byte and, only when it is zero, one status byte. DeviceStatusThread maps
 * status 1 to 1 and any other status to 0.
 */
package com.renledex.pillowsdk.bluetooth;

import java.nio.ByteBuffer;

public final class StatusResponse extends Codec {
    public byte retCode;
    public byte status;

    @Override
    public final ByteBuffer decode(ByteBuffer byteBuffer) {
        this.retCode = byteBuffer.get();
        if (this.retCode == 0) {
            this.status = byteBuffer.get();
        }
        return byteBuffer;
    }

    @Override
    public final String toString() {
        return "[retCode:" + this.retCode + ",status:" + this.status + "]";
    }
}
