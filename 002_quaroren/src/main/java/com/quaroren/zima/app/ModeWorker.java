/*
 * Calls deviceSync.beep with the byte given at construction on its own thread; that byte rides
 * along in both the start and result messages.
 */
package com.quaroren.zima.app;

import android.os.Looper;

class ModeWorker extends Thread {
    final DeviceController     owner;
    private final byte code;

    ModeWorker(DeviceController owner, byte value) {
        super();
        this.owner = owner;
        this.code = value;
    }

    @Override
    public void run() {
        Looper.prepare();
        owner.sendMessage(1, 0, code, null);

        // Shadows the byte field, which is why the field is read as this.code below.
        int code = 0;

        code = owner.deviceSync.beep(this.code);
        owner.sendMessage(33554432, code, this.code, null);

        owner.setBusy(false);
    }

}
