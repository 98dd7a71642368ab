package com.renledex.pillowsdk.bluetooth;

import java.nio.ByteBuffer;

/**
 * Binary message body with a header byte and a list of byte-int pairs.
 */
public final class ValueListRecord extends Codec {

    /** Header byte */
    public byte header;
    
    /** List of byte-int pairs */
    public ByteIntPair[] entries;

    /**
     * Writes the header and the entries; nothing is written when there are no entries.
     */
    @Override
    public final ByteBuffer encode(ByteBuffer buffer) {
        if(this.entries != null && this.entries.length > 0) {
            // The header goes out only with at least one entry. Each entry adds 5 bytes, so 3
            // entries make 1 + 3 * 5 = 16 bytes.
            buffer.put(this.header);
            for(ByteIntPair entry : entries) {
                buffer.put(entry.tag);
                buffer.putInt(entry.value);
            }
        }
        return buffer;
    }
}
