package com.renledex.pillowsdk.bluetooth;

import java.nio.ByteBuffer;

public final class TimedPayload extends Codec {
    public ChannelLayout layout;
    public short flags;
    public int timeEnd;
    public int timeStart;

    public TimedPayload(int timeStart, int timeEnd, short flags, ChannelLayout layout) {
        this.timeStart = timeStart;
        this.timeEnd = timeEnd;
        this.flags = flags;
        this.layout = layout;
    }

    public TimedPayload() {
    }

    @Override
    public final ByteBuffer decode(ByteBuffer byteBuffer) {
        if (this.layout == null) {
            this.layout = new ChannelLayout();
        }
        // Order is start 4, end 4, flags 2, then the layout, matching encode.
        this.timeStart = byteBuffer.getInt();
        this.timeEnd = byteBuffer.getInt();
        this.flags = byteBuffer.getShort();
        this.layout.decode(byteBuffer);
        return byteBuffer;
    }

    @Override
    public final ByteBuffer encode(ByteBuffer byteBuffer) {
        // Returns null and writes nothing when the layout is missing or empty, so callers must
        // check for null.
        if (this.layout == null || this.layout.count <= 0) {
            return null;
        }
        byteBuffer.putInt(this.timeStart);
        byteBuffer.putInt(this.timeEnd);
        byteBuffer.putShort(this.flags);
        this.layout.encode(byteBuffer);
        return byteBuffer;
    }
}
