package com.renledex.pillowsdk.bluetooth;

import java.nio.ByteBuffer;

/**
 * Binary message body with an int and a flag byte.
 */
public final class TimedFlagRecord extends Codec {

    /** Timestamp field */
    public int timestamp;
    
    /** Flag byte field */
    public byte flag;

    /** Default constructor */
    public TimedFlagRecord() {
    }

    /**
     * Parameterized constructor for all fields.
     * @param timestamp Timestamp field
     * @param flag Flag byte field
     */
    public TimedFlagRecord(int timestamp, byte flag) {
        // Stores both values for encode, which writes them in this order.
        this.timestamp = timestamp;
        this.flag = flag;
    }
    
    /**
     * Writes the timestamp and the flag.
     */
    @Override
    public final ByteBuffer encode(ByteBuffer buffer) {
        buffer.putInt(this.timestamp);
        // Writes 5 bytes: the int in the buffer's byte order, then the flag byte.
        buffer.put(this.flag);
        return buffer;
    }
}
