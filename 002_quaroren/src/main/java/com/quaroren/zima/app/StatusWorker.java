/*
 * Calls deviceSync.synchronize on a background thread, sends the owner a start message and then
 * the result code, and clears the busy flag.
 */
package com.quaroren.zima.app;

import android.os.Looper;

/**
 * Reads current device status.
 */
class StatusWorker extends Thread {
    final DeviceController     owner;

    StatusWorker(DeviceController owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        Looper.prepare();
        owner.sendMessage(1, 0, 0, null);

        int code = 0;
        code = owner.deviceSync.synchronize();
        owner.sendMessage(268435456, code, 0, null);

        owner.setBusy(false);
    }

}
