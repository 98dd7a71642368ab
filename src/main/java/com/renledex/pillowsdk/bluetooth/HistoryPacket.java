/*
 * Decodes a block of history samples. The block holds a return code, then on success a start time,
 * start index, sample count and channel layout, followed by one row per sample with one value per
 * channel. Each value's width comes from the layout, and one- and two-byte values are widened
 * without sign.
 */
package com.renledex.pillowsdk.bluetooth;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;

public final class HistoryPacket extends Codec {
    public short count;
    public int[][] data;
    public ChannelLayout layout;
    public byte retCode;
    public int startIndex;
    public int startTime;

    @Override
    public final ByteBuffer decode(ByteBuffer byteBuffer) {
        // The layout is created before the return code is checked, so it is non-null after decode
        // even for a failed reply.
        if (this.layout == null) {
            this.layout = new ChannelLayout();
        }
        this.retCode = byteBuffer.get();
        if (this.retCode == 0) {
            this.startTime = byteBuffer.getInt();
            this.startIndex = byteBuffer.getInt();
            this.count = byteBuffer.getShort();
            this.layout.decode(byteBuffer);
            if (this.count > 0) {
                // Builds a rows-by-channels matrix; count 3 with 2 channels gives int[3][2]. A
                // count whose top bit is set reads as negative, fails the test above, and leaves
                // data null.
                this.data = (int[][]) Array.newInstance(int.class, new int[]{this.count & 65535, this.layout.count});
                for (int i = 0; i < this.data.length; i++) {
                    for (int i2 = 0; i2 < this.data[0].length; i2++) {
                        // each channel's entry value gives its sample width in bytes
                        switch (this.layout.entries[i2].byteWidth) {
                            case 1:
                                this.data[i][i2] = byteBuffer.get() & 255;
                                break;
                            case 2:
                                this.data[i][i2] = byteBuffer.getShort() & 65535;
                                break;
                            case 4:
                                this.data[i][i2] = byteBuffer.getInt();
                                break;
                            // A width other than 1, 2 or 4 reads no bytes and leaves that cell at
                            // 0.
                            default:
                                break;
                        }
                    }
                }
            } else {
                this.data = null;
            }
        }
        return byteBuffer;
    }

    @Override
    public final String toString() {
        return "[retCode:" + this.retCode + ",startTime:" + this.startTime + ",startIndex:" + this.startIndex + ",count:" + this.count + "]";
    }
}
