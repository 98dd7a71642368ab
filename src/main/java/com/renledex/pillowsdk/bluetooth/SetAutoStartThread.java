package com.renledex.pillowsdk.bluetooth;

import com.renledex.pillowsdk.interfs.Method;
import com.renledex.pillowsdk.interfs.ResultCallback;

final class SetAutoStartThread
  extends Thread
{
  private final ResultCallback callback;
  private final byte endHour;
  private final byte endMinute;
  final PillowHelper helper;
  private final byte hour;
  private final byte minute;
  
  SetAutoStartThread(PillowHelper helper, byte hour, byte minute, byte endHour, byte endMinute, ResultCallback callback)
  {
    this.helper = helper;
    this.hour = hour;
    this.minute = minute;
    this.endHour = endHour;
    this.endMinute = endMinute;
    this.callback = callback;
  }
  
  public final void run()
  {
    boolean success = false;
    // Bytes are sent in this order: start hour, start minute, end hour, end minute. Nothing is
    // range-checked here, so the device gets the values exactly as passed.
    ByteQuadRecord request = new ByteQuadRecord(this.hour, this.minute, this.endHour, this.endMinute);
    StatusRecord response = (StatusRecord)this.helper.sendCommand((byte)2, (byte)30, request);
    if ((response != null) && (response.status == 0)) {
      success = true;
    }
    PillowHelper.notifyResult(Method.SET_AUTO_START, success, this.callback);
  }
}
