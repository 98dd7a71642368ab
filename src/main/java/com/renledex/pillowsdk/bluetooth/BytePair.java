/*
 * Holds two bytes, which ByteEntryList writes high first, then low.
 */
package com.renledex.pillowsdk.bluetooth;

public final class BytePair {
    public byte high;
    public byte low;

    public BytePair(byte high, byte low) {
        this.high = high;
        this.low = low;
    }

    public BytePair() {
    }
}
