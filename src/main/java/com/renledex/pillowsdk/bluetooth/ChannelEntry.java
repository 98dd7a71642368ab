package com.renledex.pillowsdk.bluetooth;

/**
 * Channel identifier and the byte width of its values.
 */
public final class ChannelEntry {

    /** Channel identifier */
    public byte channelId;
    
    /** Byte width of channel data */
    public byte byteWidth;

    /**
     * Parameterized constructor for all fields.
     * @param channelId Channel identifier
     * @param byteWidth Byte width of channel data
     */
    public ChannelEntry(byte channelId, byte byteWidth) {
        // DataTableRecord reads and writes values only for widths of 4, 2 or 1. Other widths carry
        // no value bytes.
        this.channelId = channelId;
        this.byteWidth = byteWidth;
    }
}
