/*
 * No-op base codec: both methods return the buffer untouched, so subclasses override only the
 * directions they need.
 */
package com.renledex.pillowsdk.bluetooth;

import java.nio.ByteBuffer;

public class Codec {
    public ByteBuffer decode(ByteBuffer buffer) {
        return buffer;
    }

    public ByteBuffer encode(ByteBuffer buffer) {
        return buffer;
    }
}
