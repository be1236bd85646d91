/*
 * Refreshes deviceSync on its own thread and, on success, looks up the matching stored device and
 * syncs its key locks in dbManager. currentDevice stays null if the refresh fails. The second
 * result message carries 0 as ready on success and 1 otherwise.
 */
package com.quaroren.zima.app;

import android.os.Looper;

class ConnectWorker extends Thread {
    final DeviceController     owner;

    ConnectWorker(DeviceController owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        Looper.prepare();
        owner.sendMessage(1, 0, 0, null);

        int code = 0;
        int ready = 1;

        owner.currentDevice = null;

        code = owner.deviceSync.refresh();
        if (code == 0) {
            ready = 0;
            owner.currentDevice = owner.dbManager.findDevice(owner.deviceSync.deviceId);
            owner.dbManager.syncKeyLocks(owner.deviceSync);
        }
        owner.sendMessage(4, code, 0, owner.deviceSync);
        owner.sendMessage(8192, code, ready, null);

        owner.setBusy(false);
    }

}
