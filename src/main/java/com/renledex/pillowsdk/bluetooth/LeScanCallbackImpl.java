/*
 * Turns each LE scan result into a BleDevice when the id taken from its scan record passes
 * SleepUtil.checkPillow, and hands it to the helper's scanListener if one is set.
 */
package com.renledex.pillowsdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.renledex.pillowsdk.domain.BleDevice;
import com.renledex.pillowsdk.util.SleepUtil;

final class LeScanCallbackImpl
  implements BluetoothAdapter.LeScanCallback
{
  final PillowHelper helper;
  
  LeScanCallbackImpl(PillowHelper helper)
  {
    this.helper = helper;
  }
  
  public final void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord)
  {
    // Records under 23 bytes cannot hold the 12 id bytes at offsets 11 to 22, so they are skipped.
    if (scanRecord.length < 23) {
      return;
    }
    // bytes 11 to 22 of the scan record hold the device id
    byte[] idBytes = new byte[12];
    for (int i = 11; i < 23; i++) {
      idBytes[(i - 11)] = scanRecord[i];
    }
    // The bytes are decoded with the platform charset; raw text ab0123456789 becomes
    // AB-0123456789, first two characters uppercased and a dash inserted.
    String raw = new String(idBytes);
    String deviceId = raw.substring(0, 2).toUpperCase() + "-" + raw.substring(2);
    if (SleepUtil.checkPillow(deviceId)) {
      if (this.helper.scanListener != null)
      {
        BleDevice bleDevice = new BleDevice();
        bleDevice.deviceId = deviceId;
        bleDevice.deviceName = deviceId;
        // The id doubles as deviceName, while modelName takes the Bluetooth name, which Android
        // may return as null.
        bleDevice.modelName = bluetoothDevice.getName();
        bleDevice.address = bluetoothDevice.getAddress();
        this.helper.scanListener.onBleScan(bleDevice);
      }
    }
  }
}
