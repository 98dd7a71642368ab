/*
 * Background thread that sends one command through the helper, with a ByteCodeEntry of 1 inside a
 * PairArrayPacket, and reports the outcome to the callback as the CLOSE_REALTIME_DATA result.
 */
package com.renledex.pillowsdk.bluetooth;

import com.renledex.pillowsdk.interfs.Method;
import com.renledex.pillowsdk.interfs.ResultCallback;

final class CloseRealtimeDataThread extends Thread {
    final PillowHelper helper;
    private final ResultCallback callback;

    CloseRealtimeDataThread(PillowHelper helper, ResultCallback callback) {
        this.helper = helper;
        this.callback = callback;
    }

    @Override
    public final void run() {
        ByteCodeEntry byteCodeEntry = new ByteCodeEntry((byte) 1);
        PairArrayPacket sendPacket = new PairArrayPacket(byteCodeEntry);
        StatusRecord payload = (StatusRecord) helper.sendCommand((byte) 0x01, (byte) 0x06, sendPacket);
        // Only a StatusRecord reply with status 0 gives true; a null reply or any other status
        // counts as failure.
        boolean result = payload != null && payload.status == 0x00;
        PillowHelper.notifyResult(Method.CLOSE_REALTIME_DATA, result, callback);
    }
}
