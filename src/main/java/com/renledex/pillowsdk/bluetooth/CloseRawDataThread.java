/*
 * Runs one request on a separate thread: a PairArrayPacket holding a ByteCodeEntry of 3 goes
 * through helper.sendCommand, and CLOSE_RAW_DATA is reported as true only for a StatusRecord reply
 * with status 0.
 */
package com.renledex.pillowsdk.bluetooth;

import com.renledex.pillowsdk.interfs.Method;
import com.renledex.pillowsdk.interfs.ResultCallback;

final class CloseRawDataThread
  extends Thread
{
  private final ResultCallback callback;
  final PillowHelper helper;
  
  CloseRawDataThread(PillowHelper helper, ResultCallback callback)
  {
    this.helper = helper;
    this.callback = callback;
  }
  
  public final void run()
  {
    boolean success = false;
    // RawDataThread sends the same command with 2 in place of 3.
    ByteCodeEntry entry = new ByteCodeEntry((byte)3);
    PairArrayPacket request = new PairArrayPacket(entry);
    StatusRecord response = (StatusRecord)this.helper.sendCommand((byte)1, (byte)6, request);
    if ((response != null) && (response.status == 0)) {
      success = true;
    }
    PillowHelper.notifyResult(Method.CLOSE_RAW_DATA, success, this.callback);
  }
}
