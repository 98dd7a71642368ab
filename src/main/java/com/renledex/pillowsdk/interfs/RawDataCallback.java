package com.renledex.pillowsdk.interfs;

/**
 * Gets the result of seeRawData and then the raw samples of each packet the device sends.
 */
public interface RawDataCallback extends ResultCallback {
    void handleRawData(int[] data);
}
