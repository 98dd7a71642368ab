/*
 * Decodes and encodes a table made of an int and two shorts (8 bytes), then a channel layout, then
 * rows of values, each value sized by the byte width its channel declares. Decode and encode walk
 * the fields in the same order. Example: two channels of widths 4 and 2 with rowCount 2 take 8 + 5
 * + 12 = 25 bytes.
 */
package com.renledex.pillowsdk.bluetooth;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;

/**
 * Table of per-channel values carried in a binary message.
 */
public final class DataTableRecord extends Codec {

    /** Record time */
    public int recordTime;
    
    /** Row size */
    public short rowSize;
    
    /** Number of data rows */
    public short rowCount;
    
    /** Channel layout information */
    public ChannelLayout layout;
    
    /** Multi-dimensional data array */
    public int[][] values;

    @Override
    public final ByteBuffer decode(ByteBuffer buffer) {
        // An existing layout is reused and overwritten by this decode; a new one is made only when
        // none is set.
        if(layout == null) {
            layout = new ChannelLayout();
        }

        this.recordTime = buffer.getInt();
        this.rowSize = buffer.getShort();
        this.rowCount = buffer.getShort();

        layout.decode(buffer);

        if (rowCount > 0) {
            // Only the low byte of rowCount sets the row count, and each row has one cell per
            // layout entry.
            int rows = (rowCount) & 0xFF;
            values = (int[][]) Array.newInstance(int.class, rows, layout.count);
            for (int i = 0; i < values.length; i++) {
                for (int j = 0; j < values[0].length; j++) {
                    int width = (layout.entries[j]).byteWidth;
                    // A width other than 4, 2 or 1 reads no bytes and leaves that cell at 0.
                    switch (width) {
                        case 4:
                            values[i][j] = buffer.getInt();
                            break;
                        case 2:
                            // The cast back to short sign-extends, so 0xFFFF arrives as -1; the
                            // byte case below likewise turns 0xFF into -1.
                            values[i][j] = (short) (buffer.getShort() & 0xFFFF);
                            break;
                        case 1:
                            values[i][j] = (byte) (buffer.get() & 0xFF);
                            break;
                    }
                }
            }
        }
        return buffer;
    }

    /**
     * Writes the record; each value uses the byte width of its channel.
     */
    @Override
    public final ByteBuffer encode(ByteBuffer buffer) {
        buffer.putInt(recordTime);
        buffer.putShort(rowSize);
        buffer.putShort(rowCount);
        layout.encode(buffer);
        // When rowCount is above zero, layout and values must both be set. Each value is cut to
        // its channel's width, keeping only its low bytes.
        if (rowCount > 0) {
            for (int i = 0; i < ((rowCount) & 0xFF); i++) {
                for (int j = 0; j < layout.count; j++) {
                    int width = (layout.entries[j]).byteWidth;
                    switch (width) {
                        case 4:
                            buffer.putInt(values[i][j]);
                            break;
                        case 2:
                            buffer.putShort((short) (values[i][j] & 0xFFFF));
                            break;
                        case 1:
                            buffer.put((byte) (values[i][j] & 0xFF));
                            break;
                    }
                }
            }
        }
        return buffer;
    }
}
