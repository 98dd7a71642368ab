/*
 * Reads and writes a count byte followed by that many two-byte pairs, each written high byte then
 * low byte.
 */
package com.renledex.pillowsdk.bluetooth;

import java.nio.ByteBuffer;

public final class ByteEntryList extends Codec {
    public byte count;
    public BytePair[] entries;

    @Override
    public final ByteBuffer decode(ByteBuffer byteBuffer) {
        this.count = byteBuffer.get();
        // Masking with 255 reads the count as unsigned, so a count byte of 0xFF gives 255 entries
        // and never a negative array size.
        this.entries = new BytePair[(this.count & 255)];
        for (int i = 0; i < this.entries.length; i++) {
            this.entries[i] = new BytePair(byteBuffer.get(), byteBuffer.get());
        }
        return byteBuffer;
    }

    @Override
    public final ByteBuffer encode(ByteBuffer byteBuffer) {
        if (this.entries == null || this.entries.length <= 0) {
            return byteBuffer;
        }
        // The stored count is written, not the array length, so the two must agree for decode to
        // read back the same pairs.
        byteBuffer.put(this.count);
        BytePair[] bytePairArr = this.entries;
        int length = bytePairArr.length;
        for (int i = 0; i < length; i++) {
            BytePair bytePair = bytePairArr[i];
            byteBuffer.put(bytePair.high);
            byteBuffer.put(bytePair.low);
        }
        return byteBuffer;
    }
}
