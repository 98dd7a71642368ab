package com.renledex.pillowsdk.bluetooth;

import java.nio.ByteBuffer;

public final class TimestampResponse extends Codec {
    public byte retCode;
    public int timestamp;

    @Override
    public final ByteBuffer decode(ByteBuffer byteBuffer) {
        this.retCode = byteBuffer.get();
        // The timestamp is read only on return code 0; otherwise it keeps its prior value.
        if (this.retCode == 0) {
            this.timestamp = byteBuffer.getInt();
        }
        return byteBuffer;
    }

    @Override
    public final String toString() {
        return "[retCode:" + this.retCode + ",timestamp:" + this.timestamp + "]";
    }
}
