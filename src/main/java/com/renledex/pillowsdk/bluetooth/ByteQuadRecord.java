package com.renledex.pillowsdk.bluetooth;

import java.nio.ByteBuffer;

/**
 * Binary message body made of four bytes.
 */
public final class ByteQuadRecord extends Codec {

    /** First byte field */
    public byte firstByte;
    
    /** Second byte field */
    public byte secondByte;
    
    /** Third byte field */
    public byte thirdByte;
    
    /** Fourth byte field */
    public byte fourthByte;

    /** Default constructor */
    public ByteQuadRecord() {
    }

    /**
     * Parameterized constructor for all fields.
     * @param firstByte First byte field
     * @param secondByte Second byte field
     * @param thirdByte Third byte field
     * @param fourthByte Fourth byte field
     */
    public ByteQuadRecord(byte firstByte, byte secondByte, byte thirdByte, byte fourthByte) {
        // Fields are public and may also be set after construction. encode writes whatever they
        // hold at the time.
        this.firstByte = firstByte;
        this.secondByte = secondByte;
        this.thirdByte = thirdByte;
        this.fourthByte = fourthByte;
    }
    
    /**
     * Writes the four bytes in order.
     */
    @Override
    public final ByteBuffer encode(ByteBuffer buffer) {
        buffer.put(this.firstByte);
        buffer.put(this.secondByte);
        buffer.put(this.thirdByte);
        buffer.put(this.fourthByte);
        // Always four bytes, in field order. The position is left after the last byte.
        return buffer;
    }
}
