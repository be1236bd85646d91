/*
 * Calls deviceSync.initialize on a background thread, sends the owner a start message and then one
 * carrying the result code, and clears the busy flag.
 */
package com.quaroren.zima.app;

import android.os.Looper;

class InitWorker extends Thread {
    final DeviceController     owner;

    InitWorker(DeviceController owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        Looper.prepare();
        owner.sendMessage(1, 0, 0, null);

        int code = 0;
        code = owner.deviceSync.initialize();
        owner.sendMessage(16777216, code, 0, null);

        owner.setBusy(false);
    }

}
