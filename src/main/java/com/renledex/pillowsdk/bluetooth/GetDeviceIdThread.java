/*
 * Calls helper.getDeviceId on a separate thread and hands the returned string unchanged to the
 * callback under GET_DEVICE_ID.
 */
package com.renledex.pillowsdk.bluetooth;

import com.renledex.pillowsdk.interfs.Method;
import com.renledex.pillowsdk.interfs.ResultCallback;

final class GetDeviceIdThread
  extends Thread
{
  private final ResultCallback callback;
  final PillowHelper helper;
  
  GetDeviceIdThread(PillowHelper helper, ResultCallback callback)
  {
    this.helper = helper;
    this.callback = callback;
  }
  
  public final void run()
  {
    String deviceId = this.helper.getDeviceId();
    PillowHelper.notifyResult(Method.GET_DEVICE_ID, deviceId, this.callback);
  }
}
