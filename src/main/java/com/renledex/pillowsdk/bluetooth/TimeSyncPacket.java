/*
 * Carries one four-byte timestamp, read and written as a single int. LogoutThread fills it with
 * the current time in seconds.
 */
package com.renledex.pillowsdk.bluetooth;

import java.nio.ByteBuffer;

public final class TimeSyncPacket extends Codec {
    public int timestamp;

    public TimeSyncPacket(int timestamp) {
        this.timestamp = timestamp;
    }

    public TimeSyncPacket() {
    }

    @Override
    public final ByteBuffer decode(ByteBuffer byteBuffer) {
        this.timestamp = byteBuffer.getInt();
        return byteBuffer;
    }

    @Override
    public final ByteBuffer encode(ByteBuffer byteBuffer) {
        byteBuffer.putInt(this.timestamp);
        return byteBuffer;
    }
}
