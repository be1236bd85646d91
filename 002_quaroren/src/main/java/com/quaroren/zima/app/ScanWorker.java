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
        owner.post(2, 0, 0, null);

        int code = 0;

        code = owner.extended.setName(name);
        owner.post(65536, code, 0, owner.extended);

        owner.setBusy(false);

        Looper.loop();
    }

}
