/*
 * Runs one status query on its own thread by sending a command through the helper. It reports -1
 * when no reply arrives or the return code is non-zero, 1 when the status byte is 1, and 0 for any
 * other status.
 */
package com.renledex.pillowsdk.bluetooth;

import com.renledex.pillowsdk.interfs.Method;
import com.renledex.pillowsdk.interfs.ResultCallback;

final class DeviceStatusThread extends Thread {
    private final ResultCallback callback;
    final PillowHelper helper;

    DeviceStatusThread(PillowHelper helper, ResultCallback callback) {
        this.helper = helper;
        this.callback = callback;
    }

    @Override
    public final void run() {
        int status = -1;
        StatusResponse response = (StatusResponse) this.helper.sendCommand((byte) 2, (byte) 26, new Codec());
        if (response != null && response.retCode == 0) {
            if (response.status == 1) {
                status = 1;
            } else {
                status = 0;
            }
        }
        // The result is passed to the helper's static notifier exactly once, whatever the outcome.
        PillowHelper.notifyResult(Method.GET_DEVICE_STATUS, status, this.callback);
    }
}
