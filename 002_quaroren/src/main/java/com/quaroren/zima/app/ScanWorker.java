/*
 * Sets the alias on the serviceSync side to the given name on its own thread, then sends the owner
 * the result code with serviceSync attached and clears busy.
 */
package com.quaroren.zima.app;

import android.os.Looper;

class ScanWorker extends Thread {
    final DeviceController     owner;
    private final String name;

    ScanWorker(DeviceController owner, String name) {
        super();
        this.owner = owner;
        this.name = name;
    }

    @Override
    public void run() {
        Looper.prepare();
        owner.sendMessage(2, 0, 0, null);

        int code = 0;

        code = owner.serviceSync.setDeviceAlias(name);
        owner.sendMessage(65536, code, 0, owner.serviceSync);

        owner.setBusy(false);
    }

}
