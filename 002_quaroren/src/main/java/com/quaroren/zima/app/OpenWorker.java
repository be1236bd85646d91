/*
 * Refreshes serviceSync on its own thread and, on success, loads the matching lock record into
 * currentService and syncs its keys in dbManager. currentService stays null after a failed
 * refresh. The second result message carries ready 0 on success and 1 otherwise, as in
 * ConnectWorker.
 */
package com.quaroren.zima.app;

import android.os.Looper;

class OpenWorker extends Thread {
    final DeviceController     owner;

    OpenWorker(DeviceController owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void run() {
        Looper.prepare();
        owner.sendMessage(2, 0, 0, null);

        int code = 0;
        int ready = 1;

        owner.currentService = null;

        code = owner.serviceSync.refresh();
        if (code == 0) {
            ready = 0;
            owner.currentService = owner.dbManager.findLock(owner.serviceSync.deviceId);
            owner.dbManager.syncLockKeys(owner.serviceSync);
        }
        owner.sendMessage(8, code, 0, owner.serviceSync);
        owner.sendMessage(8192, code, ready, null);

        owner.setBusy(false);
    }

}
