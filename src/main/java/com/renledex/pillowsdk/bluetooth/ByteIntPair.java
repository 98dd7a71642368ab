/*
 * Holds a tag byte with an int value. EntryArrayPacket builds one of these for each five-byte
 * entry it decodes.
 */
package com.renledex.pillowsdk.bluetooth;

public final class ByteIntPair {
    public byte tag;
    public int value;

    public ByteIntPair(byte tag, int value) {
        this.tag = tag;
        this.value = value;
    }

    public ByteIntPair() {
    }
}
