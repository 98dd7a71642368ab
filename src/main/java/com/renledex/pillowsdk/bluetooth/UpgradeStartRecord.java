package com.renledex.pillowsdk.bluetooth;

import java.nio.ByteBuffer;

/**
 * Binary message body with two byte pairs followed by three ints.
 */
public final class UpgradeStartRecord extends Codec {

    /** Start byte pair */
    public BytePairRecord start;
    
    /** Firmware version, major then minor */
    public BytePairRecord version;
    
    /** Length of the firmware file */
    public int fileLength;
    
    /** Upper bound value */
    public int upperBound;
    
    /** Step size value */
    public int stepSize;

    /** Default constructor */
    public UpgradeStartRecord() {
    }

    /**
     * Parameterized constructor for all fields.
     * @param start Start byte pair
     * @param version Firmware version, major then minor
     * @param fileLength Length of the firmware file
     * @param upperBound Upper bound value
     * @param stepSize Step size value
     */
    public UpgradeStartRecord(BytePairRecord start, BytePairRecord version, int fileLength, int upperBound, int stepSize) {
        // The pairs are stored as references, so changes to them made later appear in encode.
        this.start = start;
        this.version = version;
        this.fileLength = fileLength;
        this.upperBound = upperBound;
        this.stepSize = stepSize;
    }

    /**
     * Writes all fields; nothing is written unless both byte pairs are set.
     */
    @Override
    public final ByteBuffer encode(ByteBuffer buffer) {
        if(this.version != null && this.start != null) {
            // Both pairs are needed. When they are set, 2 + 2 + 3 * 4 = 16 bytes are written.
            this.start.encode(buffer);
            this.version.encode(buffer);
            buffer.putInt(this.fileLength);
            buffer.putInt(this.upperBound);
            buffer.putInt(this.stepSize);
        }
        return buffer;
    }
}
