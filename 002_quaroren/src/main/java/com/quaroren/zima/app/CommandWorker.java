/*
 * Calls deviceSync.setCount with the given id on its own thread, reports the result code to the
 * owner after a start message, then clears the owner's busy flag.
 */
package com.quaroren.zima.app;

import android.os.Looper;

class CommandWorker extends Thread {
    final DeviceController     owner;
    private final int id;

    CommandWorker(DeviceController owner, int id) {
        super();
        this.owner = owner;
        this.id = id;
    }

    @Override
    public void run() {
        Looper.prepare();
        owner.sendMessage(1, 0, 0, null);

        int code = 0;

        code = owner.deviceSync.setCount(id);
        owner.sendMessage(-1879048184, code, 0, null);

        owner.setBusy(false);
    }

}
