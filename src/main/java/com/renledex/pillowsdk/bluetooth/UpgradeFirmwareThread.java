package com.renledex.pillowsdk.bluetooth;

import com.renledex.pillowsdk.interfs.Method;
import com.renledex.pillowsdk.interfs.UpgradeCallback;

import java.io.File;

final class UpgradeFirmwareThread
  extends Thread
{
  private final File firmwareFile;
  final PillowHelper helper;
  private final float interval;
  private final int packetSize;
  private final int retryCount;
  private final UpgradeCallback upgradeCallback;
  
  UpgradeFirmwareThread(PillowHelper helper, float interval, int packetSize, int retryCount, File firmwareFile, UpgradeCallback upgradeCallback)
  {
    this.helper = helper;
    this.interval = interval;
    this.packetSize = packetSize;
    this.retryCount = retryCount;
    this.firmwareFile = firmwareFile;
    this.upgradeCallback = upgradeCallback;
  }
  
  /**
   * The whole upgrade blocks this thread. The same callback goes to the helper and then gets the
   * final result; interval, size and retries pass through unchecked.
   */
  public final void run()
  {
    boolean upgraded = this.helper.upgradeFirmware(this.interval, this.packetSize, this.retryCount, this.firmwareFile, this.upgradeCallback);
    PillowHelper.notifyResult(Method.UPGRADE_FIRMWARE, upgraded, this.upgradeCallback);
  }
}
