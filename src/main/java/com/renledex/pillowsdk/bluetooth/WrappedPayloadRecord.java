package com.renledex.pillowsdk.bluetooth;

import java.nio.ByteBuffer;

/**
 * Binary message body with a type code followed by a wrapped payload.
 */
public final class WrappedPayloadRecord extends Codec {

    /** Type code for the payload */
    public byte typeCode;
    
    /** Payload object */
    public Codec payload;

    /** Default constructor */
    public WrappedPayloadRecord() {
    }

    /**
     * Parameterized constructor for all fields.
     * @param typeCode Type code for the payload
     * @param payload Payload object
     */
    public WrappedPayloadRecord(byte typeCode, Codec payload) {
        // Either argument may be null. With a null payload, encode writes nothing, not even the
        // type code.
        this.typeCode = typeCode;
        this.payload = payload;
    }
    
    /**
     * Writes the type code and the payload; nothing is written without a payload.
     */
    @Override
    public final ByteBuffer encode(ByteBuffer buffer) {
        if(this.payload != null) {
            // The type code is written before the payload's own bytes.
            buffer.put(this.typeCode);
            this.payload.encode(buffer);
        }
        return buffer;
    }
}
