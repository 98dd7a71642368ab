package com.renledex.pillowsdk.interfs;

/**
 * Gets the connection state: PillowHelper.STATE_DISCONNECTED, STATE_CONNECTING or STATE_CONNECTED.
 */
public interface BleStateChangedListener {
    void onStateChanged(int state);
}
