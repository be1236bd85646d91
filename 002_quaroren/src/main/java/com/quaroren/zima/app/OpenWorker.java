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
        owner.post(2, 0, 0, null);

        int code = 0;
        int ready = 1;

        owner.key = null;

        code = owner.extended.open();
        if (code == 0) {
            ready = 0;
            owner.key = owner.keys.loadKey(owner.extended.serial);
            owner.keys.saveDevice(owner.extended);
        }
        owner.post(8, code, 0, owner.extended);
        owner.post(8192, code, ready, null);

        owner.setBusy(false);

        Looper.loop();
    }

}
