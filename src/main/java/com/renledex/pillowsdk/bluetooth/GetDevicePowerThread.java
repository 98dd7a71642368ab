/*
 * Asks the device for its power level on a separate thread and reports it as an int under
 * GET_DEVICE_POWER, or -1 for no reply or a nonzero retCode.
 */
package com.renledex.pillowsdk.bluetooth;

import com.renledex.pillowsdk.interfs.Method;
import com.renledex.pillowsdk.interfs.ResultCallback;

final class GetDevicePowerThread
  extends Thread
{
  private final ResultCallback callback;
  final PillowHelper helper;
  
  GetDevicePowerThread(PillowHelper helper, ResultCallback callback)
  {
    this.helper = helper;
    this.callback = callback;
  }
  
  public final void run()
  {
    // decode builds a ByteTriplePacket for message type 28 under frame type 3, which this cast
    // expects.
    ByteTriplePacket response = (ByteTriplePacket)this.helper.sendCommand((byte)2, (byte)28, new Codec());
    byte power;
    if ((response == null) || (response.retCode != 0)) {
      power = -1;
    } else {
      power = response.minor;
    }
    PillowHelper.notifyResult(Method.GET_DEVICE_POWER, (int)power, this.callback);
  }
}
