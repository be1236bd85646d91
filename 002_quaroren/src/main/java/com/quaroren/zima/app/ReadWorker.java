/*
 * Calls deviceSync.powerOff on a background thread, reports the result code to the owner after a
 * start message, and clears busy.
 */
package com.quaroren.zima.app;

import android.os.Looper;

class ReadWorker extends Thread {
    final DeviceController     owner;

    ReadWorker(DeviceController owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        Looper.prepare();
        owner.sendMessage(1, 0, 0, null);

        int code = 0;
        code = owner.deviceSync.powerOff();
        owner.sendMessage(67108864, code, 0, null);

        owner.setBusy(false);
    }
}
