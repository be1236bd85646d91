/*
 * Calls serviceSync.lock with the byte given at construction on its own thread, sends the result
 * code to the owner after a start message, and clears busy.
 */
package com.quaroren.zima.app;

import android.os.Looper;

class ResetWorker extends Thread {
    final DeviceController     owner;
    private final byte code;

    ResetWorker(DeviceController owner, byte code) {
        super();
        this.owner = owner;
        this.code = code;
    }

    @Override
    public void run() {
        Looper.prepare();
        owner.sendMessage(2, 0, 0, null);

        int ret = 0;

        ret = owner.serviceSync.lock(code);
        owner.sendMessage(134217728, ret, 0, null);

        owner.setBusy(false);
    }
}
