/*
 * Sets the alias on the deviceSync side to the given name on its own thread, then sends the owner
 * the result code with deviceSync attached and clears busy.
 */
package com.quaroren.zima.app;

import android.os.Looper;

class NameWorker extends Thread {
    final DeviceController     owner;
    private final String name;

    NameWorker(DeviceController owner, String name) {
        super();
        this.owner = owner;
        this.name = name;
    }

    @Override
    public void run() {
        Looper.prepare();
        owner.sendMessage(1, 0, 0, null);

        int code = 0;

        code = owner.deviceSync.setDeviceAlias(name);
        owner.sendMessage(32768, code, 0, owner.deviceSync);

        owner.setBusy(false);
    }

}
