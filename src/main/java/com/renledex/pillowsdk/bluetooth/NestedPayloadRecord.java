package com.renledex.pillowsdk.bluetooth;

import java.nio.ByteBuffer;

/**
 * Binary message body with a type code followed by a nested payload.
 */
public final class NestedPayloadRecord extends Codec {

    /** Type code for the payload */
    public byte typeCode;
    
    /** Payload object */
    public Codec payload;

    /**
     * Writes the type code and the payload; nothing is written without a payload.
     */
    @Override
    public final ByteBuffer encode(ByteBuffer buffer) {
        if(this.payload != null) {
            // The type code is tied to the payload, so a null payload leaves the buffer unchanged.
            buffer.put(this.typeCode);
            this.payload.encode(buffer);
        }
        return buffer;
    }
}
