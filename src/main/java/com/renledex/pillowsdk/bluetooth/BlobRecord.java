package com.renledex.pillowsdk.bluetooth;

import java.nio.ByteBuffer;

/**
 * 二进制数据块消息类
 * 用于处理包含原始二进制数据的消息
 * 
 * 字节布局：
 * - 0x0000: 数据在文件中的偏移 (4 bytes)
 * - 0x0004: 数据长度 (2 bytes)
 * - 0x0006: 原始数据块
 */
public final class BlobRecord extends Codec {

    /**
     * 数据在文件中的偏移
     */
    public int offset;           // 0x0000, 4 bytes
    
    /**
     * 数据长度
     */
    public short length;       // 0x0004, 2 bytes
    
    /**
     * 原始数据内容
     */
    public byte[] data;      // 0x0006, variable size

    /** Default constructor */
    public BlobRecord() {
    }

    /**
     * Parameterized constructor for all fields
     * @param offset Offset of the data in the file
     * @param length Length of the data
     * @param data Raw data content
     */
    public BlobRecord(int offset, short length, byte[] data) {
        // data is kept as the same array reference. Later changes to that array show up in encode.
        this.offset = offset;
        this.length = length;
        this.data = data;
    }

    @Override
    public final ByteBuffer encode(ByteBuffer buffer) {
        if(this.data != null) {
            // Nothing is written when data is null. The length goes just before the data, so 6 +
            // data.length bytes go out.
            buffer.putInt(this.offset);
            buffer.putShort(this.length);
            buffer.put(this.data);
        }
        return buffer;
    }
}
