package com.quaroren.zima.app;

import android.os.Looper;

class ParamWorker extends Thread {
    final DeviceController     owner;
    private final int index;

    ParamWorker(DeviceController owner, int index) {
        super();
        this.owner = owner;
        this.index = index;
    }

    @Override
    public void run() {
        Looper.prepare();
        owner.post(1, 0, 0, null);

        int code = 0;

        code = owner.extended.param(index);
        owner.post(-1879048183, code, 0, null);

        owner.setBusy(false);

        Looper.loop();
    }

}
