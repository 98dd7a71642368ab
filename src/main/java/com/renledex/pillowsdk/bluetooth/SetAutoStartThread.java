package com.renledex.pillowsdk.bluetooth;

import com.renledex.pillowsdk.interfs.Method;
import com.renledex.pillowsdk.interfs.ResultCallback;

final class SetAutoStartThread
  extends Thread
{
  private final ResultCallback callback;
  private final byte minute;
  private final byte repeat;
  final PillowHelper helper;
  private final byte state;
  private final byte hour;
  
  SetAutoStartThread(PillowHelper helper, byte state, byte hour, byte minute, byte repeat, ResultCallback callback)
  {
    this.helper = helper;
    this.state = state;
    this.hour = hour;
    this.minute = minute;
    this.repeat = repeat;
    this.callback = callback;
  }
  
  public final void run()
  {
    boolean success = false;
    // Bytes are sent in this order: state, hour, minute, repeat. Nothing is
    // range-checked here, so the device gets the values exactly as passed.
    ByteQuadRecord request = new ByteQuadRecord(this.state, this.hour, this.minute, this.repeat);
    StatusRecord response = (StatusRecord)this.helper.sendCommand((byte)2, (byte)30, request);
    if ((response != null) && (response.status == 0)) {
      success = true;
    }
    PillowHelper.notifyResult(Method.SET_AUTO_START, success, this.callback);
  }
}
