/*
 * Redraws the scan layout on every message. It is built with the no-argument `Handler` constructor
 * during layout construction, so `invalidate` runs on that thread's looper.
 */
package com.quaroren.zima.ctrl;

import android.os.Handler;
import android.os.Message;

class BleRefreshHandler extends Handler {
    final BleRelativeLayout layout;

    BleRefreshHandler(BleRelativeLayout bleLayout) {
        layout = bleLayout;
    }

    @Override
    public void handleMessage(Message msg) {
        layout.invalidate();
    }
}
