package com.renledex.pillowsdk.interfs;

import com.renledex.pillowsdk.domain.RealTimeData;

/**
 * Gets the result of seeRealtimeData and then one call per realtime row the device sends.
 */
public interface RealtimeDataCallback extends ResultCallback {
    void handleRealtimeData(RealTimeData data);
}
