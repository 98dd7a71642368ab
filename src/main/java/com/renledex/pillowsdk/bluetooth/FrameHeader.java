package com.renledex.pillowsdk.bluetooth;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Eight-byte frame header: magic, length, flags, type, sequence and CRC-8 checksum.
 */
public final class FrameHeader {

    /** Fixed prefix magic bytes */
    public byte[] magic = new byte[2];
    
    /** Packet length */
    public short length;
    
    /** Flags byte */
    public byte flags;
    
    /** Packet type identifier */
    public byte type;
    
    /** Packet sequence number */
    public byte sequence;
    
    /** Header checksum */
    public byte checksum;

    /** Default constructor with structure initialization. */
    public FrameHeader() {
        {
            // As unsigned bytes, -17 is 0xEF.
            this.magic[0] = 18;
            this.magic[1] = -17;
        }

        this.length = 0;
        this.flags = 0;
        this.type = 0;
        this.sequence = 0;
        // The checksum stays 0 here and is not computed. Only initialize sets a real checksum.
        this.checksum = 0;
    }

    /**
     * Creates a header with zero length and computes its checksum.
     * @param type Packet type identifier
     * @param sequence Packet sequence number
     */
    public FrameHeader(byte type, byte sequence) {
        // Field initializers run before this body, so magic and scratch already exist when
        // initialize uses them.
        initialize((short) 0, type, sequence);
    }

    /** Scratch buffer used for checksum calculation */
    private ByteBuffer scratch = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);

    /**
     * Updates header fields and recalculates checksum.
     */
    private void initialize(short length, byte type, byte sequence) {
        this.magic[0] = 18;
        this.magic[1] = -17;
        this.length = length;
        this.flags = 0;
        this.type = type;
        this.sequence = sequence;

        // writeTo also copies the previous checksum into byte 7. computeCrc8 reads only bytes 0 to
        // 6, so that stale byte has no effect.
        writeTo(scratch);
        this.checksum = Crc8Calculator.computeCrc8(scratch.array());
    }

    /**
     * Reads struct fields.
     */
    public final ByteBuffer readFrom(ByteBuffer buffer) {
        ((Buffer) scratch).position(0);
        // Fields are read in the same order writeTo writes them, 8 bytes in all.
        for (int i = 0; i < 2; i++) {
            this.magic[i] = buffer.get();
        }
        this.length = buffer.getShort();
        this.flags = buffer.get();
        this.type = buffer.get();
        this.sequence = buffer.get();
        this.checksum = buffer.get();
        return buffer;
    }

    /**
     * Updates header fields using the low 16 bits of the length and recalculates checksum.
     */
    public final void initialize(int length, byte type, byte sequence) {
        // Keeps the low 16 bits. For example, 70000 gives 70000 - 65536 = 4464.
        short l = (short) (0xFFFF & length);
        initialize(l, type, sequence);
    }

    /**
     * Verify checksum validity by comparing with calculated value.
     *
     * @param headerData complete header byte array (8 bytes)
     * @return true if checksum matches, false otherwise
     */
        public final boolean verifyChecksum(byte[] headerData) {
        if (headerData == null || headerData.length != 8) {
            // Returns false without changing any field.
            return false;
        }

        ((Buffer) scratch).clear();
        // Parsing the copy also replaces this frame's fields with the received header's values.
        scratch.put(headerData);
        // readFrom moves scratch back to position 0, which lets it parse the bytes just put.
        readFrom(scratch);

        byte originalChecksum = this.checksum;
        // The CRC covers bytes 0 to 6 and is compared with byte 7 as parsed.
        byte calculatedChecksum = Crc8Calculator.computeCrc8(headerData);
                
        return (originalChecksum == calculatedChecksum);
    }

    /**
     * Writes the header fields from the start of the buffer.
     */
    public final ByteBuffer writeTo(ByteBuffer buffer) {
        ((Buffer) buffer).position(0);
        // Always writes from position 0 and overwrites the first 8 bytes of the buffer.
        buffer.put(this.magic);
        buffer.putShort(this.length);
        buffer.put(this.flags);
        buffer.put(this.type);
        buffer.put(this.sequence);
        // The checksum is written as stored and is not recomputed.
        buffer.put(this.checksum);
        return buffer;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append('[');
        builder.append("type:");
        builder.append(this.type);
        builder.append(',');
        builder.append("len:");
        builder.append(this.length);
        builder.append(',');
        builder.append("seq:");
        builder.append(this.sequence);
        builder.append(']');
        return builder.toString();
    }
}
