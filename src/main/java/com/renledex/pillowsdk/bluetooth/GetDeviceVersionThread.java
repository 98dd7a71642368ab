/*
 * Requests the device version on a separate thread and reports it as a string under
 * GET_DEVICE_VERSION, or null for no reply or a nonzero retCode.
 */
package com.renledex.pillowsdk.bluetooth;

import com.renledex.pillowsdk.interfs.Method;
import com.renledex.pillowsdk.interfs.ResultCallback;

final class GetDeviceVersionThread
  extends Thread
{
  private final ResultCallback callback;
  final PillowHelper helper;
  
  GetDeviceVersionThread(PillowHelper helper, ResultCallback callback)
  {
    this.helper = helper;
    this.callback = callback;
  }
  
  public final void run()
  {
    DualBlockPacket response = (DualBlockPacket)this.helper.sendCommand((byte)2, (byte)20, new Codec());
    String version;
    if ((response == null) || (response.retCode != 0))
    {
      version = null;
    }
    else
    {
      // Masking with 0xFF reads each byte as 0 to 255; bytes 2 and 5 give 2.05, and the minor part
      // is always padded to two digits.
      int major = response.secondary.first & 0xFF;
      int minor = response.secondary.second & 0xFF;
      version = major + "." + String.format("%02d", minor);
    }
    PillowHelper.notifyResult(Method.GET_DEVICE_VERSION, version, this.callback);
  }
}
