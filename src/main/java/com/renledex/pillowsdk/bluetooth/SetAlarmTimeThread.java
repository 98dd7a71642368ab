/*
 * Sends the alarm settings as one ByteQuintetRecord on a separate thread and reports
 * SET_ALARM_TIME as true only for a StatusRecord reply with status 0.
 */
package com.renledex.pillowsdk.bluetooth;

import com.renledex.pillowsdk.interfs.Method;
import com.renledex.pillowsdk.interfs.ResultCallback;

final class SetAlarmTimeThread
  extends Thread
{
  private final byte alarmHour;
  private final byte alarmMinute;
  private final byte alarmMode;
  private final byte alarmRepeat;
  private final byte alarmType;
  private final ResultCallback callback;
  final PillowHelper helper;
  
  SetAlarmTimeThread(PillowHelper helper, byte alarmHour, byte alarmMinute, byte alarmRepeat, byte alarmType, byte alarmMode, ResultCallback callback)
  {
    this.helper = helper;
    this.alarmHour = alarmHour;
    this.alarmMinute = alarmMinute;
    this.alarmRepeat = alarmRepeat;
    this.alarmType = alarmType;
    this.alarmMode = alarmMode;
    this.callback = callback;
  }
  
  public final void run()
  {
    boolean success = false;
    // The five bytes go in the order hour, minute, repeat, type, mode, the order the constructor
    // takes, and none is range-checked here.
    ByteQuintetRecord request = new ByteQuintetRecord(this.alarmHour, this.alarmMinute, this.alarmRepeat, this.alarmType, this.alarmMode);
    // decode builds a StatusRecord for message type 32 under frame type 3, which this cast
    // expects.
    StatusRecord response = (StatusRecord)this.helper.sendCommand((byte)2, (byte)32, request);
    if ((response != null) && (response.status == 0)) {
      success = true;
    }
    PillowHelper.notifyResult(Method.SET_ALARM_TIME, success, this.callback);
  }
}
