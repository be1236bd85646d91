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
        owner.post(1, 0, 0, null);

        int code = 0;

        code = owner.device.setName(name);
        owner.post(32768, code, 0, owner.device);

        owner.setBusy(false);

        Looper.loop();
    }

}
