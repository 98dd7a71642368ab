/*
 * Reads and writes a count byte followed by that many code and value byte pairs, one ByteCodeEntry
 * per pair.
 */
package com.renledex.pillowsdk.bluetooth;

import java.nio.ByteBuffer;

public final class PairArrayPacket extends Codec {
    public byte count;
    public ByteCodeEntry[] entries;

    /**
     * Wraps a single entry with count 1, so it encodes as three bytes: 1, then the code, then the
     * value.
     */
    public PairArrayPacket(ByteCodeEntry byteCodeEntry) {
        this.count = 1;
        this.entries = new ByteCodeEntry[]{byteCodeEntry};
    }

    public PairArrayPacket() {
    }

    @Override
    public final ByteBuffer decode(ByteBuffer byteBuffer) {
        this.count = byteBuffer.get();
        // The count is read as unsigned, so a count byte of 0x80 gives 128 entries and consumes
        // 256 more bytes.
        this.entries = new ByteCodeEntry[(this.count & 255)];
        for (int i = 0; i < this.entries.length; i++) {
            this.entries[i] = new ByteCodeEntry(byteBuffer.get(), byteBuffer.get());
        }
        return byteBuffer;
    }

    @Override
    public final ByteBuffer encode(ByteBuffer byteBuffer) {
        // Null or empty entries write nothing, not even a zero count.
        if (this.entries == null || this.entries.length <= 0) {
            return byteBuffer;
        }
        // The stored count is written, not the array length, so the two must match.
        byteBuffer.put(this.count);
        ByteCodeEntry[] byteCodeEntryArr = this.entries;
        int length = byteCodeEntryArr.length;
        for (int i = 0; i < length; i++) {
            ByteCodeEntry byteCodeEntry = byteCodeEntryArr[i];
            byteBuffer.put(byteCodeEntry.code);
            byteBuffer.put(byteCodeEntry.value);
        }
        return byteBuffer;
    }
}
