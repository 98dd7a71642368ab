/*
 * Runnable whose run simply calls the helper's stopScan.
 */
package com.renledex.pillowsdk.bluetooth;

final class StopScanTask
  implements Runnable
{
  final PillowHelper helper;
  
  StopScanTask(PillowHelper helper)
  {
    this.helper = helper;
  }
  
  public final void run()
  {
    this.helper.stopScan();
  }
}
