/*
 * Scan listener that connects to a found device: each onBleScan stores the reported device and
 * stops the scan, and the scan-finished event then passes the stored device and the caller's
 * callback to connDevice.
 */
package com.renledex.pillowsdk.bluetooth;

import com.renledex.pillowsdk.domain.BleDevice;
import com.renledex.pillowsdk.interfs.BleScanListener;
import com.renledex.pillowsdk.interfs.ResultCallback;

final class ConnectAfterScanListener
  implements BleScanListener
{
  private final ResultCallback callback;
  BleDevice foundDevice;
  final PillowHelper helper;
  
  ConnectAfterScanListener(PillowHelper helper, ResultCallback callback)
  {
    this.helper = helper;
    this.callback = callback;
    this.foundDevice = null;
  }
  
  public final void onBleScan(BleDevice bleDevice)
  {
    // A later report before the scan ends overwrites the earlier one.
    this.foundDevice = bleDevice;
    this.helper.stopScan();
  }
  
  public final void onBleScanFinish()
  {
    // foundDevice is still null if the scan finished with no report, and that null is passed on as
    // is.
    this.helper.connDevice(this.foundDevice, this.callback);
  }
  
  public final void onBleScanStart() {}
}
