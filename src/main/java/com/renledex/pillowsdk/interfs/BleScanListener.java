package com.renledex.pillowsdk.interfs;

import com.renledex.pillowsdk.domain.BleDevice;

/**
 * Follows a scan: its start, each pillow found, and its end.
 */
public interface BleScanListener {
    void onBleScanStart();

    void onBleScan(BleDevice device);

    void onBleScanFinish();
}
