/*
 * Runs one request on a separate thread: a PairArrayPacket holding a ByteCodeEntry built from 16
 * and 1 goes through helper.sendCommand, and CLOSE_LOWPOWER_WARNING is reported as true only for a
 * StatusRecord reply with status 0.
 */
package com.renledex.pillowsdk.bluetooth;

import com.renledex.pillowsdk.interfs.Method;
import com.renledex.pillowsdk.interfs.ResultCallback;

final class CloseLowPowerWarningThread
  extends Thread
{
  private final ResultCallback callback;
  final PillowHelper helper;
  
  CloseLowPowerWarningThread(PillowHelper helper, ResultCallback callback)
  {
    this.helper = helper;
    this.callback = callback;
  }
  
  public final void run()
  {
    boolean success = false;
    ByteCodeEntry entry = new ByteCodeEntry((byte)16, (byte)1);
    PairArrayPacket request = new PairArrayPacket(entry);
    StatusRecord response = (StatusRecord)this.helper.sendCommand((byte)1, (byte)6, request);
    // A null reply or any nonzero status leaves success false.
    if ((response != null) && (response.status == 0)) {
      success = true;
    }
    PillowHelper.notifyResult(Method.CLOSE_LOWPOWER_WARNING, success, this.callback);
  }
}
