/*
 * Runs one request on a separate thread: a PairArrayPacket holding a ByteCodeEntry of 2 goes
 * through helper.sendCommand, and SEE_RAW_DATA is reported to a RawDataCallback as true only for a
 * StatusRecord reply with status 0.
 */
package com.renledex.pillowsdk.bluetooth;

import com.renledex.pillowsdk.interfs.Method;
import com.renledex.pillowsdk.interfs.RawDataCallback;

final class RawDataThread
  extends Thread
{
  private final RawDataCallback callback;
  final PillowHelper helper;
  
  RawDataThread(PillowHelper helper, RawDataCallback callback)
  {
    this.helper = helper;
    this.callback = callback;
  }
  
  public final void run()
  {
    boolean success = false;
    // CloseRawDataThread sends the same command with 3 in place of 2.
    ByteCodeEntry entry = new ByteCodeEntry((byte)2);
    PairArrayPacket request = new PairArrayPacket(entry);
    StatusRecord response = (StatusRecord)this.helper.sendCommand((byte)1, (byte)6, request);
    if ((response != null) && (response.status == 0)) {
      success = true;
    }
    PillowHelper.notifyResult(Method.SEE_RAW_DATA, success, this.callback);
  }
}
