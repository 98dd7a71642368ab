package com.renledex.pillowsdk.bluetooth;

/**
 * Packet type, sequence number and body.
 */
public final class PacketHeader {

    /** Packet type identifier */
    public byte type;
    
    /** Packet sequence number */
    public short sequence;
    
    /** Packet payload data */
    public Codec body;

    /** Default constructor */
    public PacketHeader() {
    }

    /**
     * Parameterized constructor for all fields.
     * @param type Packet type identifier
     * @param sequence Packet sequence number
     * @param body Packet payload data
     */
    public PacketHeader(byte type, short sequence, Codec body) {
        // body is stored as given and not checked for null.
        this.type = type;
        this.sequence = sequence;
        this.body = body;
    }

    /**
     * Prints only type and sequence. The body is left out, so the output stays short whatever the
     * body holds.
     */
    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append('[');
        builder.append("type:");
        builder.append(this.type);
        builder.append(',');
        builder.append("seq:");
        builder.append(this.sequence);
        builder.append(']');
        return builder.toString();
    }
}
