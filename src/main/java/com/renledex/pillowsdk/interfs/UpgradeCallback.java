package com.renledex.pillowsdk.interfs;

/**
 * Gets the upgrade progress in percent after each chunk, then the final result.
 */
public interface UpgradeCallback extends ResultCallback {
    void onUpgrade(int percent);
}
