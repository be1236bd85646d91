/*
 * Calls serviceSync.changePassword with the stored name on its own thread and sends the owner the
 * result code together with serviceSync, after a start message, then clears busy.
 */
package com.quaroren.zima.app;

import android.os.Looper;

class LookupWorker extends Thread {
    final DeviceController     owner;
    private final String name;

    LookupWorker(DeviceController owner, String name) {
        super();
        this.owner = owner;
        this.name = name;
    }

    @Override
    public void run() {
        Looper.prepare();
        owner.sendMessage(2, 0, 0, null);

        int code = 0;

        code = owner.serviceSync.changePassword(name);
        owner.sendMessage(256, code, 0, owner.serviceSync);

        owner.setBusy(false);
    }

}
