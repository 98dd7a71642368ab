/*
 * Serialises one data record: a device id of fixed length, a four-byte timestamp, a channel
 * layout, then one value for each layout entry. Channel ids 0 and 1 carry a byte array whose size
 * is the entry's byte width. Ids 2 and 3 carry a four-byte int, and any other id carries nothing.
 * Decode and encode walk the fields in the same order.
 */
package com.renledex.pillowsdk.bluetooth;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public final class DataRecordPacket extends Codec {
    /**
     * Default device id holds 13 bytes; decode fills whatever array is set, so its length fixes how
     * many id bytes are read.
     */
    public byte[] deviceId = new byte[13];
    public ChannelLayout layout;
    public int timestamp;
    public Object[] values;

    public DataRecordPacket(byte[] deviceId, int timestamp, ChannelLayout layout, Object[] values) {
        this.deviceId = deviceId;
        this.timestamp = timestamp;
        this.layout = layout;
        this.values = values;
    }

    public DataRecordPacket() {
    }

    @Override
    public final ByteBuffer decode(ByteBuffer byteBuffer) {
        // A missing layout is created here, so an instance built with the no-argument constructor
        // can decode.
        if (this.layout == null) {
            this.layout = new ChannelLayout();
        }
        byteBuffer.get(this.deviceId);
        this.timestamp = byteBuffer.getInt();
        this.layout.decode(byteBuffer);
        // With no channels the values array is set to null, so values from an earlier decode are
        // not left behind.
        if (this.layout.count > 0) {
            this.values = new Object[this.layout.count];
            for (int i = 0; i < this.values.length; i++) {
                switch (this.layout.entries[i].channelId) {
                    case 0:
                    case 1:
                        int size = this.layout.entries[i].byteWidth;
                        // The width is checked against the remaining bytes before allocating. For
                        // example, width 6 with 4 bytes left throws BufferUnderflowException and
                        // allocates nothing.
                        if (size < 0 || size > byteBuffer.remaining()) {
                            throw new BufferUnderflowException();
                        }
                        this.values[i] = new byte[size];
                        byteBuffer.get((byte[]) this.values[i]);
                        break;
                    case 2:
                        this.values[i] = Integer.valueOf(byteBuffer.getInt());
                        break;
                    case 3:
                        this.values[i] = Integer.valueOf(byteBuffer.getInt());
                        break;
                    // An unknown channel id reads no bytes and leaves values[i] null. The next
                    // value is read from the same position.
                    default:
                        break;
                }
            }
        } else {
            this.values = null;
        }
        return byteBuffer;
    }

    @Override
    public final ByteBuffer encode(ByteBuffer byteBuffer) {
        byteBuffer.put(this.deviceId);
        byteBuffer.putInt(this.timestamp);
        this.layout.encode(byteBuffer);
        // Values must line up with the layout entries: byte arrays for channels 0 and 1 and
        // Integer for 2 and 3, or the casts throw. The loop runs over values.length, so entries
        // must be at least that long.
        if (this.layout.count > 0) {
            for (int i = 0; i < this.values.length; i++) {
                switch (this.layout.entries[i].channelId) {
                    case 0:
                    case 1:
                        byteBuffer.put((byte[]) this.values[i]);
                        break;
                    case 2:
                        byteBuffer.putInt(((Integer) this.values[i]).intValue());
                        break;
                    case 3:
                        byteBuffer.putInt(((Integer) this.values[i]).intValue());
                        break;
                    default:
                        break;
                }
            }
        }
        return byteBuffer;
    }
}
