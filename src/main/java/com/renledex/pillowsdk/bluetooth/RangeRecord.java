package com.renledex.pillowsdk.bluetooth;

import java.nio.ByteBuffer;

/**
 * Binary message body with two byte pairs followed by three ints.
 */
public final class RangeRecord extends Codec {

    /** Start byte pair */
    public BytePairRecord start;
    
    /** End byte pair */
    public BytePairRecord end;
    
    /** Lower bound value */
    public int lowerBound;
    
    /** Upper bound value */
    public int upperBound;
    
    /** Step size value */
    public int stepSize;

    /** Default constructor */
    public RangeRecord() {
    }

    /**
     * Parameterized constructor for all fields.
     * @param start Start byte pair
     * @param end End byte pair
     * @param lowerBound Lower bound value
     * @param upperBound Upper bound value
     * @param stepSize Step size value
     */
    public RangeRecord(BytePairRecord start, BytePairRecord end, int lowerBound, int upperBound, int stepSize) {
        // The pairs are stored as references, so changes to them made later appear in encode.
        this.start = start;
        this.end = end;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.stepSize = stepSize;
    }

    /**
     * Writes all fields; nothing is written unless both byte pairs are set.
     */
    @Override
    public final ByteBuffer encode(ByteBuffer buffer) {
        if(this.end != null && this.start != null) {
            // Both pairs are needed. When they are set, 2 + 2 + 3 * 4 = 16 bytes are written.
            this.start.encode(buffer);
            this.end.encode(buffer);
            buffer.putInt(this.lowerBound);
            buffer.putInt(this.upperBound);
            buffer.putInt(this.stepSize);
        }
        return buffer;
    }
}
