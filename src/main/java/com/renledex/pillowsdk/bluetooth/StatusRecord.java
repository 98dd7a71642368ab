package com.renledex.pillowsdk.bluetooth;

import java.nio.ByteBuffer;

/**
 * Binary message body holding a single status byte.
 */
public final class StatusRecord extends Codec {

    /** Response status code (0=success) */
    public byte status;

    /**
     * Reads exactly one byte. The threads that use it take 0 as success.
     */
    @Override
    public final ByteBuffer decode(ByteBuffer buffer) {
        this.status = buffer.get();

        return buffer;
    }
}
