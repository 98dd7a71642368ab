/*
 * Builds and parses the frames exchanged with the device. A frame is a head, then, for every head
 * type but 0, a one-byte message type and a two-byte sequence, then a body chosen by head and
 * message type, and last a four-byte CRC32 over everything before it. encode writes this into the
 * 2048-byte buffer in two passes so the head can carry the total length; decode reverses it on a
 * buffer holding one whole frame. Two static counters hand out sequence numbers shared by every
 * Packet.
 */
package com.renledex.pillowsdk.bluetooth;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

public final class Packet
{
  /**
   * Both counters are static and start at 0, so all packets share them; they wrap from 127 to -128
   * and from 32767 to -32768.
   */
  private static byte byteSequence = 0;
  private static short shortSequence = 0;
  /**
   * Holds the CRC read from the frame after decode and the computed one after encode.
   */
  public int crc;
  public PacketHeader message;
  /**
   * Each packet owns a 2048-byte buffer; encoding a longer frame makes put throw
   * BufferOverflowException.
   */
  public ByteBuffer buffer = ByteBuffer.allocate(2048);
  public FrameHeader head;
  
  public Packet()
  {
    this.buffer.order(ByteOrder.BIG_ENDIAN);
    this.head = new FrameHeader();
  }
  
  /**
   * synchronized gives concurrent command threads distinct values; the value before the increment
   * is returned, so the first call gives 0.
   */
  public static synchronized byte nextByteSequence()
  {
    return byteSequence++;
  }
  
  /**
   * Computes CRC32 over bytes 0 to limit-4 of the backing array and compares it with the int in
   * the last four bytes, read in the buffer's byte order by absolute index, so the position is
   * neither used nor moved. A null buffer or a limit under 4 gives false. The buffer must be
   * array-backed with the frame starting at array index 0.
   */
  public static boolean checkCrc(ByteBuffer byteBuffer)
  {
    boolean valid = false;
    if ((byteBuffer != null) && (byteBuffer.limit() >= 4))
    {
      CRC32 crc32 = new CRC32();
      crc32.update(byteBuffer.array(), 0, byteBuffer.limit() - 4);
      int computed = (int)(crc32.getValue() & 0xFFFFFFFF);
      int stored = byteBuffer.getInt(byteBuffer.limit() - 4);
      if (computed == stored) {
        valid = true;
      }
    }
    return valid;
  }
  
  /**
   * Same scheme as nextByteSequence for the two-byte counter: the first call returns 0.
   */
  public static synchronized short nextShortSequence()
  {
    return shortSequence++;
  }
  
  /**
   * Replaces head and message with fresh objects and reads the head; head type 0 gets a bare
   * StatusRecord body with no message type or sequence, and every other type reads both and picks
   * the body class from the message type and head type together. The buffer must sit at the
   * frame's first byte. Only a null buffer returns false; an unmatched pair leaves body null and
   * still returns true.
   */
  public final boolean decode(ByteBuffer byteBuffer)
  {
    boolean result = true;
    ByteBuffer remaining = null;
    if (byteBuffer != null)
    {
      this.head = new FrameHeader();
      this.message = new PacketHeader();
      this.head.readFrom(byteBuffer);
      PacketHeader header = this.message;
      FrameHeader frame = this.head;
      // a message type that this frame type cannot carry leaves the body undecoded
      selectBody:
      {
        if (frame.type == 0)
        {
          header.body = new StatusRecord();
        }
        else
        {
          header.type = byteBuffer.get();
          header.sequence = byteBuffer.getShort();
          // Head types 2 and 3 pick different bodies for one message type, for example message 20
          // gives a Codec under head 2 and a DualBlockPacket under head 3; head type 1 is accepted
          // only for message types 5, 6, 7 and 29.
          switch (header.type)
          {
          case 0: 
            if (frame.type == 2) {
              header.body = new DataRecordPacket();
            } else if (frame.type == 3) {
              header.body = new TimestampResponse();
            } else {
              break selectBody;
            }
            break;
          case 1: 
            if (frame.type == 2) {
              header.body = new TimeSyncPacket();
            } else if (frame.type == 3) {
              header.body = new TimestampResponse();
            } else {
              break selectBody;
            }
            break;
          case 5: 
            if (frame.type == 1) {
              header.body = new EntryListWrapper();
            } else {
              break selectBody;
            }
            break;
          case 6: 
            if (frame.type == 1) {
              header.body = new PairArrayPacket();
            } else {
              break selectBody;
            }
            break;
          case 7: 
            if (frame.type == 1) {
              header.body = new DataTableRecord();
            } else {
              break selectBody;
            }
            break;
          case 9: 
            if (frame.type == 2) {
              header.body = new VariantPacket();
            } else if (frame.type == 3) {
              header.body = new TypedArrayPacket();
            } else {
              break selectBody;
            }
            break;
          case 11: 
            if (frame.type == 2) {
              header.body = new TimedPayload();
            } else if (frame.type == 3) {
              header.body = new HistoryPacket();
            } else {
              break selectBody;
            }
            break;
          case 16: 
            if (frame.type == 2) {
              header.body = new ValueListRecord();
            } else if (frame.type == 3) {
              header.body = new StatusRecord();
            } else {
              break selectBody;
            }
            break;
          case 17: 
            if (frame.type == 2) {
              header.body = new ByteArrayPacket();
            } else if (frame.type == 3) {
              header.body = new EntryArrayPacket();
            } else {
              break selectBody;
            }
            break;
          case 20: 
            if (frame.type == 2) {
              header.body = new Codec();
            } else if (frame.type == 3) {
              header.body = new DualBlockPacket();
            } else {
              break selectBody;
            }
            break;
          case 21: 
            if (frame.type == 2) {
              header.body = new NestedPayloadRecord();
            } else if (frame.type == 3) {
              header.body = new OptionalShortRecord();
            } else {
              break selectBody;
            }
            break;
          case 25: 
            if (frame.type == 2) {
              header.body = new TimedFlagRecord();
            } else if (frame.type == 3) {
              header.body = new StatusRecord();
            } else {
              break selectBody;
            }
            break;
          case 26: 
            if (frame.type == 2) {
              header.body = new Codec();
            } else if (frame.type == 3) {
              header.body = new StatusResponse();
            } else {
              break selectBody;
            }
            break;
          case 27: 
            if (frame.type == 2) {
              header.body = new NamePacket();
            } else if (frame.type == 3) {
              header.body = new NamePacket();
            } else {
              break selectBody;
            }
            break;
          case 28: 
            if (frame.type == 2) {
              header.body = new Codec();
            } else if (frame.type == 3) {
              header.body = new ByteTriplePacket();
            } else {
              break selectBody;
            }
            break;
          case 29: 
            if (frame.type == 1) {
              header.body = new IntArrayPacket();
            } else {
              break selectBody;
            }
            break;
          case 30: 
            if (frame.type == 2) {
              header.body = new ByteQuadRecord();
            } else if (frame.type == 3) {
              header.body = new StatusRecord();
            } else {
              break selectBody;
            }
            break;
          case 32: 
            if (frame.type == 2) {
              header.body = new ByteQuintetRecord();
            } else if (frame.type == 3) {
              header.body = new StatusRecord();
            } else {
              break selectBody;
            }
            break;
          default: 
            break selectBody;
          }
        }
        // Only a non-null result from body.decode leads to the CRC being read from the last four
        // bytes before the limit, whatever the position.
        remaining = header.body.decode(byteBuffer);
      }
      if (remaining != null) {
        this.crc = byteBuffer.getInt(byteBuffer.limit() - 4);
      }
    }
    else
    {
      result = false;
    }
    return result;
  }
  
  /**
   * Writes the frame in two passes: first head, optional type and sequence, body and a CRC
   * placeholder, so the position gives the total length; then the head is rewritten with that
   * length, the limit set to it, and the CRC32 of all earlier bytes stored in the last four.
   * message and its body must be set first. On return the position sits just after the head and
   * the limit at the frame end, and the result is always true.
   */
  public final boolean encode(byte frameType, byte frameSequence)
  {
    // A packet with no head gets one from the arguments; an existing head is reset with length 0
    // until the real length is known.
    if (this.head == null) {
      this.head = new FrameHeader(frameType, frameSequence);
    } else {
      this.head.initialize(0, frameType, frameSequence);
    }
    FrameHeader frame = this.head;
    ByteBuffer out = this.buffer;
    // clear drops the limit an earlier encode set, so a larger body still fits
    ((Buffer)out).clear();
    this.head.writeTo(out);
    PacketHeader header = this.message;
    FrameHeader current = this.head;
    // The type and sequence are skipped for head type 0, matching decode, which reads a bare
    // StatusRecord after such a head.
    if ((current == null) || (current.type != 0))
    {
      out.put(header.type);
      out.putShort(header.sequence);
    }
    header.body.encode(out);
    // The old crc value only reserves four bytes here; it is overwritten below.
    out.putInt(this.crc);
    // write the head again now that the total length is known
    frame.initialize(out.position(), frameType, frameSequence);
    ((Buffer)this.buffer).limit(this.head.length);
    ((Buffer)this.buffer).position(0);
    this.head.writeTo(this.buffer);
    CRC32 crc32 = new CRC32();
    // With a 10-byte body the length is the head size plus 1, 2, 10 and 4, and the CRC covers all
    // of it except the last 4 bytes.
    crc32.update(this.buffer.array(), 0, this.head.length - 4);
    this.crc = ((int)(crc32.getValue() & 0xFFFFFFFF));
    this.buffer.putInt(this.head.length - 4, this.crc);
    return true;
  }
  
  public final String toString()
  {
    return "head:" + this.head + ",msg:" + this.message;
  }
}
