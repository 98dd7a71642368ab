/*
 * Fixed byte queue of nine slots. It keeps one slot empty to tell full from empty, so it holds at
 * most eight unread bytes. write drops the byte when full, read removes the oldest byte, and peek
 * looks ahead from the read position without removing anything.
 */
package com.renledex.pillowsdk.bluetooth;

public final class RingBuffer {
    private byte[] buffer = new byte[9];
    private int readIndex = 0;
    private int writeIndex = 0;

    public final byte peek(int offset) {
        // The offset wraps modulo capacity and is not checked against the number of stored bytes.
        // Peeking past the written data returns whatever the slot holds.
        return this.buffer[(this.readIndex + offset) % capacity()];
    }

    public final int capacity() {
        return this.buffer != null ? this.buffer.length : 0;
    }

    public final void write(byte b) {
        if (!isFull()) {
            this.buffer[this.writeIndex] = b;
            this.writeIndex = (this.writeIndex + 1) % capacity();
        }
    }

    public final void clear() {
        this.writeIndex = 0;
        this.readIndex = 0;
        int i = 0;
        for (int length = capacity(); i < length; i++) {
            this.buffer[i] = 0;
        }
    }

    public final boolean isFull() {
        return (this.writeIndex + 1) % capacity() == this.readIndex;
    }

    // Returns 65535 when the buffer is empty, otherwise the next byte as an unsigned value.
    public final int read() {
        if (this.writeIndex == this.readIndex) {
            return 65535;
        }
        byte b = this.buffer[this.readIndex];
        this.readIndex = (this.readIndex + 1) % capacity();
        return b & 255;
    }
}
