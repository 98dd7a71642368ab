/*
 * Sends the current time in seconds through the helper on its own thread. It reports success only
 * when a reply arrives with return code zero.
 */
package com.renledex.pillowsdk.bluetooth;

import com.renledex.pillowsdk.interfs.Method;
import com.renledex.pillowsdk.interfs.ResultCallback;

final class LogoutThread extends Thread {
    private final ResultCallback callback;
    final PillowHelper helper;

    LogoutThread(PillowHelper helper, ResultCallback callback) {
        this.helper = helper;
        this.callback = callback;
    }

    @Override
    public final void run() {
        boolean success = false;
        // Seconds since the epoch are reduced to their low 32 bits, so the value fits the single
        // int that TimeSyncPacket writes.
        int now = (int) ((System.currentTimeMillis() / 1000) & 0xffffffffL);
        TimestampResponse response = (TimestampResponse) this.helper.sendCommand(
                (byte) 2, (byte) 1, new TimeSyncPacket(now));
        if (response != null && response.retCode == 0) {
            success = true;
        }
        PillowHelper.notifyResult(Method.LOGOUT, success, this.callback);
    }
}
