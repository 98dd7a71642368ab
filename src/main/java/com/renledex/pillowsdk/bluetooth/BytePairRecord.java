package com.renledex.pillowsdk.bluetooth;

import java.nio.ByteBuffer;

/**
 * 字节对记录类
 * 表示一个由两个字节组成的数据单元
 * 
 * 字节布局：
 * - 0x0000: 第一个字节
 * - 0x0001: 第二个字节
 */
public final class BytePairRecord {

    /**
     * 第一个字节
     */
    public byte first;   // 0x0000, 1 byte
    
    /**
     * 第二个字节
     */
    public byte second;  // 0x0001, 1 byte

    /** Default constructor */
    public BytePairRecord() {
    }

    /**
     * Parameterized constructor for all fields
     * @param first First byte
     * @param second Second byte
     */
    public BytePairRecord(byte first, byte second) {
        // Values can also be filled later by decode, which reads two bytes in field order.
        this.first = first;
        this.second = second;
    }

    /**
     * Reads both bytes.
     */
    public final ByteBuffer decode(ByteBuffer buffer) {
        this.first = buffer.get();
        // The second byte comes directly after the first. The buffer moves forward by 2.
        this.second = buffer.get();
        return buffer;
    }

    /**
     * Writes both bytes.
     */
    public final ByteBuffer encode(ByteBuffer buffer) {
        buffer.put(this.first);
        // Written in the same order decode reads them, so a round trip keeps first and second in
        // place.
        buffer.put(this.second);
        return buffer;
    }
}
