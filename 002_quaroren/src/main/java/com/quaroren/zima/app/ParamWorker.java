/*
 * Calls serviceSync.setCount with the given index on its own thread, sends the owner a start
 * message and then the result code, and clears the owner's busy flag.
 */
package com.quaroren.zima.app;

import android.os.Looper;

class ParamWorker extends Thread {
    final DeviceController     owner;
    private final int index;

    ParamWorker(DeviceController owner, int index) {
        super();
        this.owner = owner;
        this.index = index;
    }

    @Override
    public void run() {
        Looper.prepare();
        owner.sendMessage(1, 0, 0, null);

        int code = 0;

        code = owner.serviceSync.setCount(index);
        owner.sendMessage(-1879048183, code, 0, null);

        owner.setBusy(false);
    }

}
