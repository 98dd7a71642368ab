/*
 * Passes both directions to a nested ByteEntryList. Decode creates the list when it is null.
 * Encode dereferences it directly, so it must be set first.
 */
package com.renledex.pillowsdk.bluetooth;

import java.nio.ByteBuffer;

public final class EntryListWrapper extends Codec {
    public ByteEntryList entryList;

    @Override
    public final ByteBuffer decode(ByteBuffer byteBuffer) {
        if (this.entryList == null) {
            this.entryList = new ByteEntryList();
        }
        this.entryList.decode(byteBuffer);
        return byteBuffer;
    }

    @Override
    public final ByteBuffer encode(ByteBuffer byteBuffer) {
        this.entryList.encode(byteBuffer);
        return byteBuffer;
    }
}
