package com.renledex.pillowsdk.bluetooth;

import java.nio.ByteBuffer;

/**
 * Binary message body with a flag byte and an optional short.
 */
public final class OptionalShortRecord extends Codec {

    /** Flag indicating if value is present (present when zero) */
    public byte flag;
    
    /** Optional short value */
    public short value;

    @Override
    public final ByteBuffer decode(ByteBuffer buffer) {
        this.flag = buffer.get();
        // The short follows only when the flag is 0. Any other flag reads one byte and keeps the
        // old value.
        if (this.flag == 0x00) {
            this.value = buffer.getShort();
        }
        return buffer;
    }
}
