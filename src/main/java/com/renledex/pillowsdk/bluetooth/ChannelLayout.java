package com.renledex.pillowsdk.bluetooth;

import java.nio.ByteBuffer;

/**
 * Count-prefixed list of channel entries.
 */
public final class ChannelLayout extends Codec {

    /** Number of channel entries */
    public byte count;
    
    /** Array of channel entries */
    public ChannelEntry[] entries;

    /** Default constructor */
    public ChannelLayout() {
    }

    /**
     * Parameterized constructor for all fields.
     * @param entries Array of channel entries
     */
    public ChannelLayout(ChannelEntry[] entries) {
        // With null entries, count stays 0 and entries stays null. Otherwise count keeps the low 8
        // bits, so 300 entries give 44.
        if(entries != null) {
            this.count = (byte) ((entries.length) & 0xFF);
            this.entries = entries;
        }
    }

    @Override
    public final ByteBuffer decode(ByteBuffer buffer) {
        this.count = buffer.get();
        // The count is read as unsigned, so a byte of 200 gives 200 entries.
        this.entries = new ChannelEntry[(this.count) & 0xFF];
        for (int i = 0; i < this.entries.length; i++) {
            // Arguments are evaluated left to right, so the first byte becomes channelId and the
            // second byte becomes byteWidth.
            this.entries[i] = new ChannelEntry(buffer.get(), buffer.get());
        }
        return buffer;
    }

    @Override
    public final ByteBuffer encode(ByteBuffer buffer) {
        if(this.entries != null) {
            // Null entries write nothing, not even the count.
            buffer.put(this.count);
            for(ChannelEntry item : this.entries) {
                buffer.put(item.channelId);
                buffer.put(item.byteWidth);
            }
        }
        return buffer;
    }
}
