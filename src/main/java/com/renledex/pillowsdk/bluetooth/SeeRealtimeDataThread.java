/*
 * Background thread that sends a ByteCodeEntry of 0 through the helper and reports the outcome as
 * SEE_REALTIME_DATA. It differs from the close thread only in that byte and the Method value.
 */
package com.renledex.pillowsdk.bluetooth;

import com.renledex.pillowsdk.interfs.Method;
import com.renledex.pillowsdk.interfs.RealtimeDataCallback;

final class SeeRealtimeDataThread extends Thread {
    final PillowHelper helper;
    private final RealtimeDataCallback callback;

    SeeRealtimeDataThread(PillowHelper helper, RealtimeDataCallback callback) {
        this.helper = helper;
        this.callback = callback;
    }

    @Override
    public final void run() {
        ByteCodeEntry byteCodeEntry = new ByteCodeEntry((byte) 0);
        PairArrayPacket sendPacket = new PairArrayPacket(byteCodeEntry);
        StatusRecord payload = (StatusRecord) helper.sendCommand((byte) 0x01, (byte) 0x06, sendPacket);
        // The result is true only when a StatusRecord reply arrives with status 0.
        boolean result = payload != null && payload.status == 0x00;
        PillowHelper.notifyResult(Method.SEE_REALTIME_DATA, result, callback);
    }
}
