/*
 * Background thread that has the helper send the collect command with argument 1, then passes the
 * boolean outcome to the callback as the START_COLLECT result.
 */
package com.renledex.pillowsdk.bluetooth;

import com.renledex.pillowsdk.interfs.Method;
import com.renledex.pillowsdk.interfs.ResultCallback;

final class StartCollectThread extends Thread {
    final PillowHelper helper;
    private final ResultCallback callback;

    StartCollectThread(PillowHelper helper, ResultCallback callback) {
        this.helper = helper;
        this.callback = callback;
    }

    @Override
    public final void run() {
        boolean result = PillowHelper.sendCollectCommand(helper, (byte) 1);
        PillowHelper.notifyResult(Method.START_COLLECT, result, callback);
    }
}
