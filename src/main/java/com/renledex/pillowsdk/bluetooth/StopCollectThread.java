/*
 * Background thread that has the helper send the collect command with argument 0, then reports the
 * boolean outcome to the callback as STOP_COLLECT.
 */
package com.renledex.pillowsdk.bluetooth;

import com.renledex.pillowsdk.interfs.Method;
import com.renledex.pillowsdk.interfs.ResultCallback;

final class StopCollectThread extends Thread {
    final PillowHelper helper;
    private final ResultCallback callback;

    StopCollectThread(PillowHelper helper, ResultCallback callback) {
        this.helper = helper;
        this.callback = callback;
    }

    @Override
    public final void run() {
        boolean result = PillowHelper.sendCollectCommand(helper, (byte) 0);
        PillowHelper.notifyResult(Method.STOP_COLLECT, result, callback);
    }
}
