package com.renledex.pillowsdk.bluetooth;

import java.nio.ByteBuffer;

/**
 * Binary message body made of five bytes.
 */
public final class ByteQuintetRecord extends Codec {

    /** First byte field */
    private byte firstByte;
    
    /** Second byte field */
    private byte secondByte;
    
    /** Third byte field */
    private byte thirdByte;
    
    /** Fourth byte field */
    private byte fourthByte;
    
    /** Fifth byte field */
    private byte fifthByte;

    /** Default constructor */
    public ByteQuintetRecord() {
    }

    /**
     * Parameterized constructor for all fields.
     * @param firstByte First byte field
     * @param secondByte Second byte field
     * @param thirdByte Third byte field
     * @param fourthByte Fourth byte field
     * @param fifthByte Fifth byte field
     */
    public ByteQuintetRecord(byte firstByte, byte secondByte, byte thirdByte, byte fourthByte, byte fifthByte) {
        // The fields are private and the class has no setters, so this constructor is the only
        // place they get values.
        this.firstByte = firstByte;
        this.secondByte = secondByte;
        this.thirdByte = thirdByte;
        this.fourthByte = fourthByte;
        this.fifthByte = fifthByte;
    }
    
    /**
     * Writes the five bytes in order.
     */
    @Override
    public final ByteBuffer encode(ByteBuffer buffer) {
        buffer.put(this.firstByte);
        buffer.put(this.secondByte);
        buffer.put(this.thirdByte);
        buffer.put(this.fourthByte);
        buffer.put(this.fifthByte);
        // Always writes exactly five bytes. Without five bytes of room, ByteBuffer.put throws
        // BufferOverflowException.
        return buffer;
    }
}
