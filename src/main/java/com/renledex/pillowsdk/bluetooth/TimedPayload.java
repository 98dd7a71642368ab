/*
 * Carries a start time, start index, record count and channel layout: ten fixed bytes followed by
 * the layout's own encoding.
 */
package com.renledex.pillowsdk.bluetooth;

import java.nio.ByteBuffer;

public final class TimedPayload extends Codec {
    public ChannelLayout layout;
    public short recordCount;
    public int startIndex;
    public int timeStart;

    public TimedPayload(int timeStart, int startIndex, short recordCount, ChannelLayout layout) {
        this.timeStart = timeStart;
        this.startIndex = startIndex;
        this.recordCount = recordCount;
        this.layout = layout;
    }

    public TimedPayload() {
    }

    @Override
    public final ByteBuffer decode(ByteBuffer byteBuffer) {
        // The layout is created here when missing, so an instance built with the no-argument
        // constructor can decode.
        if (this.layout == null) {
            this.layout = new ChannelLayout();
        }
        // Order is start 4, index 4, count 2, then the layout, matching encode.
        this.timeStart = byteBuffer.getInt();
        this.startIndex = byteBuffer.getInt();
        this.recordCount = byteBuffer.getShort();
        this.layout.decode(byteBuffer);
        return byteBuffer;
    }

    @Override
    public final ByteBuffer encode(ByteBuffer byteBuffer) {
        // When the layout is missing or has no channels, encode writes nothing and returns null
        // instead of the buffer, so callers must handle a null return.
        if (this.layout == null || this.layout.count <= 0) {
            return null;
        }
        byteBuffer.putInt(this.timeStart);
        byteBuffer.putInt(this.startIndex);
        byteBuffer.putShort(this.recordCount);
        this.layout.encode(byteBuffer);
        return byteBuffer;
    }
}
