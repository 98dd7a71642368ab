/*
 * Handles the GATT events of the helper's current connection and keeps its link state in step. A
 * connect leads to service discovery; once the write and notify characteristics are both found,
 * notifications are enabled, the connect timeout is cancelled and success is reported.
 * Notification bytes go one at a time through a parser whose state lives in helper fields, so one
 * frame may span several notifications and one notification may end a frame and start the next.
 * Frames that pass the CRC check are either handled here as device events (frame type 1) or put on
 * PillowHelper.responseQueue.
 */
package com.renledex.pillowsdk.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.renledex.pillowsdk.interfs.Method;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class GattCallbackImpl
  extends BluetoothGattCallback
{
  final PillowHelper helper;
  
  GattCallbackImpl(PillowHelper helper)
  {
    this.helper = helper;
  }
  
  public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
  {
    // Events from any gatt other than the helper's current one, or from another characteristic,
    // are ignored.
    if ((gatt == this.helper.gatt) && (PillowHelper.NOTIFY_CHARACTERISTIC_UUID.equals(characteristic.getUuid())))
    {
      byte[] value = characteristic.getValue();
      int length;
      if (value == null) {
        length = 0;
      } else {
        length = value.length;
      }
      if (length > 0) {
        for (byte b : value)
        {
          // While not receiving, bytes build a frame head; once a frame has started, bytes fill
          // packetBuffer up to the length that head gave.
          if (!this.helper.receiving)
          {
            // collect head bytes until a whole frame head is known
            if (PillowHelper.appendFrameByte(this.helper.headerProgress, this.helper.headerBuffer, b, this.helper.frameHeader))
            {
              // a frame holds at least its head and the trailing crc
              if (this.helper.frameHeader.length >= this.helper.headerBuffer.length + 4)
              {
                // A head whose length cannot hold the head plus the 4 CRC bytes leaves receiving
                // false, so the following bytes go back to appendFrameByte.
                this.helper.receiving = true;
                this.helper.receivedPacket = new Packet();
                // The buffer is sized to the whole frame so its limit marks the frame end; a head
                // giving length 30 lets in 30 bytes, head included.
                this.helper.packetBuffer = ByteBuffer.allocate(this.helper.frameHeader.length).order(ByteOrder.BIG_ENDIAN);
                ((Buffer)this.helper.packetBuffer).limit(this.helper.frameHeader.length);
                ((Buffer)this.helper.packetBuffer).position(0);
                // The head is read from its own wrapper so packetBuffer's position is untouched,
                // then copied in so the buffer holds the frame from its first byte, as checkCrc
                // needs.
                this.helper.receivedPacket.head.readFrom(ByteBuffer.wrap(this.helper.headerBuffer));
                this.helper.packetBuffer.put(this.helper.headerBuffer);
              }
            }
          }
          else
          {
            if (this.helper.packetBuffer.position() < this.helper.packetBuffer.limit()) {
              this.helper.packetBuffer.put(b);
            }
            // The frame closes on the byte that fills the buffer; receiving is reset first so the
            // rest of this notification starts a new head.
            if (this.helper.packetBuffer.position() == this.helper.packetBuffer.limit())
            {
              this.helper.receiving = false;
              ((Buffer)this.helper.packetBuffer).position(0);
              // checkCrc reads the backing array up to the limit and leaves the position at 0, so
              // decode then starts at the head.
              boolean crcValid = Packet.checkCrc(this.helper.packetBuffer);
              // decode returns false only for a null buffer, so a frame with a bad CRC is the case
              // that gets dropped, without any report.
              boolean decoded = this.helper.receivedPacket.decode(this.helper.packetBuffer);
              if ((crcValid) && (decoded)) {
                // Frame type 1 carries messages the device sends on its own; every other frame
                // type goes to the static responseQueue.
                if (this.helper.receivedPacket.head.type == 1)
                {
                  if (this.helper.receivedPacket.message.type == 5)
                  {
                    // For message type 5 under frame type 1, decode always builds an
                    // EntryListWrapper, so this cast holds.
                    BytePair[] entries = ((EntryListWrapper)this.helper.receivedPacket.message.body).entryList.entries;
                    int count = entries.length;
                    for (int i = 0; i < count; i++) {
                      // Each entry whose high byte is 1 sends one ACTION_LOW_POWER broadcast;
                      // other values are skipped.
                      switch (entries[i].high)
                      {
                      case 1: 
                        Intent intent = new Intent(PillowHelper.ACTION_LOW_POWER);
                        this.helper.context.sendBroadcast(intent);
                        break;
                      default: 
                        break;
                      }
                    }
                  }
                  else if (this.helper.receivedPacket.message.type == 7)
                  {
                    PillowHelper.dispatchRealtimeData(this.helper, this.helper.receivedPacket);
                  }
                  else if (this.helper.receivedPacket.message.type == 29)
                  {
                    PillowHelper.dispatchRawData(this.helper, this.helper.receivedPacket);
                  }
                }
                else
                {
                  // A new Packet is created at the start of every frame, so the queued object is
                  // not overwritten by later bytes.
                  PillowHelper.responseQueue.offer(this.helper.receivedPacket);
                }
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Read results are ignored; frames are taken only from notifications.
   */
  public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {}
  
  public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
  {
    if (gatt == this.helper.gatt) {
      // A connect only starts discovery; connectState changes only once onServicesDiscovered finds
      // both characteristics.
      if (newState == BluetoothProfile.STATE_CONNECTED)
      {
        this.helper.gatt.discoverServices();
      }
      else if (newState == BluetoothProfile.STATE_DISCONNECTED)
      {
        // Only a disconnect updates connectState here; other states are ignored.
        this.helper.connectState = newState;
        this.helper.notifyStateChanged(this.helper.connectState);
      }
    }
  }
  
  public final void onServicesDiscovered(BluetoothGatt gatt, int status)
  {
    if ((gatt == this.helper.gatt) && (status == BluetoothGatt.GATT_SUCCESS))
    {
      BluetoothGattService writeService = gatt.getService(PillowHelper.WRITE_SERVICE_UUID);
      BluetoothGattService notifyService = gatt.getService(PillowHelper.NOTIFY_SERVICE_UUID);
      // If a service or characteristic is missing, connectTimeoutTask is not removed and no
      // success is reported here.
      if ((writeService != null) && (notifyService != null))
      {
        this.helper.writeCharacteristic = writeService.getCharacteristic(PillowHelper.WRITE_CHARACTERISTIC_UUID);
        this.helper.notifyCharacteristic = notifyService.getCharacteristic(PillowHelper.NOTIFY_CHARACTERISTIC_UUID);
        if ((this.helper.writeCharacteristic != null) && (this.helper.notifyCharacteristic != null))
        {
          if ((BluetoothGattCharacteristic.PROPERTY_NOTIFY | this.helper.notifyCharacteristic.getProperties()) > 0) {
            PillowHelper.enableNotification(this.helper, this.helper.notifyCharacteristic);
          }
          // Removing connectTimeoutTask keeps the timeout from reporting a failure after this
          // success.
          this.helper.handler.removeCallbacks(this.helper.connectTimeoutTask);
          this.helper.connectState = PillowHelper.STATE_CONNECTED;
          this.helper.notifyStateChanged(this.helper.connectState);
          PillowHelper.notifyResult(Method.CONNECT_DEVICE, true, this.helper.connectCallback);
        }
      }
    }
  }
}
