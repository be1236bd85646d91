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
        owner.post(1, 0, 0, null);

        int code = 0;
        int ready = 1;

        owner.info = null;

        code = owner.device.open();
        if (code == 0) {
            ready = 0;
            owner.info = owner.keys.loadInfo(owner.device.serial);
            owner.keys.saveDevice(owner.device);
        }
        owner.post(4, code, 0, owner.device);
        owner.post(8192, code, ready, null);

        owner.setBusy(false);

        Looper.loop();
    }

}
