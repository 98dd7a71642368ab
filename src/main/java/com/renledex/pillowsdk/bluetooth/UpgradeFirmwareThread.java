package com.renledex.pillowsdk.bluetooth;

import com.renledex.pillowsdk.interfs.Method;
import com.renledex.pillowsdk.interfs.UpgradeCallback;

import java.io.File;

final class UpgradeFirmwareThread
  extends Thread
{
  private final File firmwareFile;
  final PillowHelper helper;
  private final float version;
  private final int packetSize;
  private final int retryCount;
  private final UpgradeCallback upgradeCallback;
  
  UpgradeFirmwareThread(PillowHelper helper, float version, int packetSize, int retryCount, File firmwareFile, UpgradeCallback upgradeCallback)
  {
    this.helper = helper;
    this.version = version;
    this.packetSize = packetSize;
    this.retryCount = retryCount;
    this.firmwareFile = firmwareFile;
    this.upgradeCallback = upgradeCallback;
  }
  
  /**
   * The whole upgrade blocks this thread. The same callback goes to the helper and then gets the
   * final result; version, size and retries pass through unchecked.
   */
  public final void run()
  {
    boolean upgraded = this.helper.upgradeFirmware(this.version, this.packetSize, this.retryCount, this.firmwareFile, this.upgradeCallback);
    PillowHelper.notifyResult(Method.UPGRADE_FIRMWARE, upgraded, this.upgradeCallback);
  }
}
