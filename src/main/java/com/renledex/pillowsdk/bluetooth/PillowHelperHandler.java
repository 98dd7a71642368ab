/*
 * Android Handler holding a PillowHelper; handleMessage only calls the base Handler, so messages
 * it receives cause no action.
 */
package com.renledex.pillowsdk.bluetooth;

import android.os.Handler;
import android.os.Message;

final class PillowHelperHandler extends Handler {
    final PillowHelper helper;

    PillowHelperHandler(PillowHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void handleMessage(Message message) {
        super.handleMessage(message);
    }
}
