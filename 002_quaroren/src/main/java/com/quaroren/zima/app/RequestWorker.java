/*
 * Calls deviceSync.restart on a background thread, reports the result code to the owner after a
 * start message, and clears busy.
 */
package com.quaroren.zima.app;

import android.os.Looper;

class RequestWorker extends Thread {
    final DeviceController     owner;

    RequestWorker(DeviceController owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        Looper.prepare();
        owner.sendMessage(1, 0, 0, null);

        int code = 0;
        code = owner.deviceSync.restart();
        owner.sendMessage(536870912, code, 0, null);

        owner.setBusy(false);
    }

}
