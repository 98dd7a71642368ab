/*
 * Logs in to a device on a separate thread: one request is built from the device id, the current
 * time in seconds and two channel values, the user id and the time zone offset, then sent up to
 * six times; on failure the link is dropped before LOGIN is reported.
 */
package com.renledex.pillowsdk.bluetooth;

import android.os.SystemClock;

import com.renledex.pillowsdk.domain.BleDevice;
import com.renledex.pillowsdk.interfs.Method;
import com.renledex.pillowsdk.interfs.ResultCallback;
import com.renledex.pillowsdk.util.SleepUtil;

final class LoginThread
  extends Thread
{
  private final ResultCallback callback;
  private final BleDevice device;
  final PillowHelper helper;
  private final int userId;
  
  LoginThread(PillowHelper helper, int userId, BleDevice device, ResultCallback callback)
  {
    this.helper = helper;
    this.userId = userId;
    this.device = device;
    this.callback = callback;
  }
  
  public final void run()
  {
    boolean success = false;
    int now = (int)(System.currentTimeMillis() / 1000L);
    ChannelEntry[] channelEntries = new ChannelEntry[2];
    channelEntries[0] = new ChannelEntry((byte)2, (byte)4);
    channelEntries[1] = new ChannelEntry((byte)3, (byte)4);
    ChannelLayout layout = new ChannelLayout(channelEntries);
    Object[] values = new Object[layout.entries.length];
    for (int j = 0; j < values.length; j++) {
      switch (layout.entries[j].channelId)
      {
      case 2: 
        values[j] = Integer.valueOf(this.userId);
        break;
      // getTimeZone is multiplied by 3600, so 8 gives 28800 and 5.5 gives 19800; the int cast
      // drops any fraction.
      case 3: 
        // time zone offset in seconds
        values[j] = Integer.valueOf((int)(SleepUtil.getTimeZone() * 60.0F * 60.0F));
        break;
      default: 
        break;
      }
    }
    // The request is built once and the same object is resent on every attempt; the id string is
    // encoded with the platform charset.
    DataRecordPacket request = new DataRecordPacket(this.device.deviceId.getBytes(), now, layout, values);
    // try the login up to six times
    for (int k = 0; k < 6; k++)
    {
      // decode builds a TimestampResponse for message type 0 under frame type 3, which this cast
      // expects.
      TimestampResponse response = (TimestampResponse)this.helper.sendCommand((byte)2, (byte)0, request);
      if ((response != null) && (response.retCode == 0))
      {
        success = true;
        break;
      }
      // The 20 ms pause also runs after the sixth failure, before the loop ends.
      SystemClock.sleep(20L);
    }
    if (!success) {
      // On failure the disconnect happens before the callback runs, so the caller gets LOGIN false
      // after the link is dropped.
      this.helper.disconnect();
    }
    PillowHelper.notifyResult(Method.LOGIN, success, this.callback);
  }
}
