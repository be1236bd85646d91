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
        owner.post(1, 0, 0, null);

        int code = 0;
        code = owner.device.init();
        owner.post(16777216, code, 0, null);

        owner.setBusy(false);

        Looper.loop();
    }

}
