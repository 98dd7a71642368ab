/*
 * Holds a code byte and a value byte. PairArrayPacket writes and reads these entries as two-byte
 * pairs, code first.
 */
package com.renledex.pillowsdk.bluetooth;

public final class ByteCodeEntry {
    public byte code;
    public byte value;

    public ByteCodeEntry(byte code){
        this.code = code;
        this.value = 0;
    }

    public ByteCodeEntry(byte code, byte value){
        this.code = code;
        this.value = value;
    }
}
