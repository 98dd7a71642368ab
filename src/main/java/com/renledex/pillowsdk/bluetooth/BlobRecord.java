package com.renledex.pillowsdk.bluetooth;

import java.nio.ByteBuffer;

/**
 * 二进制数据块消息类
 * 用于处理包含原始二进制数据的消息
 * 
 * 字节布局：
 * - 0x0000: 消息ID (4 bytes)
 * - 0x0004: 消息类型 (2 bytes)
 * - 0x0006: 原始数据块
 */
public final class BlobRecord extends Codec {

    /**
     * 消息ID
     */
    public int id;           // 0x0000, 4 bytes
    
    /**
     * 消息类型
     */
    public short kind;       // 0x0004, 2 bytes
    
    /**
     * 原始数据内容
     */
    public byte[] data;      // 0x0006, variable size

    /** Default constructor */
    public BlobRecord() {
    }

    /**
     * Parameterized constructor for all fields
     * @param id Message ID
     * @param kind Message type
     * @param data Raw data content
     */
    public BlobRecord(int id, short kind, byte[] data) {
        // data is kept as the same array reference. Later changes to that array show up in encode.
        this.id = id;
        this.kind = kind;
        this.data = data;
    }

    @Override
    public final ByteBuffer encode(ByteBuffer buffer) {
        if(this.data != null) {
            // Nothing is written when data is null. No length is written before the data, so 6 +
            // data.length bytes go out.
            buffer.putInt(this.id);
            buffer.putShort(this.kind);
            buffer.put(this.data);
        }
        return buffer;
    }
}
