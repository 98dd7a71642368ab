/*
 * Runnable that reports CONNECT_DEVICE as failed to whatever callback helper.connectCallback holds
 * at the moment it runs.
 */
package com.renledex.pillowsdk.bluetooth;

import com.renledex.pillowsdk.interfs.Method;

final class ConnectTimeoutTask
  implements Runnable
{
  final PillowHelper helper;
  
  ConnectTimeoutTask(PillowHelper helper)
  {
    this.helper = helper;
  }
  
  public final void run()
  {
    PillowHelper.notifyResult(Method.CONNECT_DEVICE, false, this.helper.connectCallback);
  }
}
