/*
 * Removes each named device through serviceSync on its own thread, stops at the first nonzero
 * result, and clears the matching lock links in dbManager. When a removed name is the device
 * deviceSync currently holds, the reverse link is also deleted on that side. The owner gets a
 * start message and then one result message carrying the last code and the whole names list.
 * Finally the owner's busy flag is cleared.
 */
package com.quaroren.zima.app;

import android.os.Looper;

import com.quaroren.zima.device.info.ExtSettingItem;
import com.quaroren.zima.device.info.SettingItem;
import com.quaroren.zima.util.StringUtils;

import java.util.ArrayList;

class BatchWorker extends Thread {
    final DeviceController     owner;
    private final ArrayList names;

    BatchWorker(DeviceController owner, ArrayList names) {
        super();
        this.owner = owner;
        this.names = names;
    }

    @Override
    public void run() {
        Looper.prepare();
        owner.sendMessage(2, 0, 0, null);

        int code = 0;
        // Reused for every name; only key and value change between iterations.
        ExtSettingItem item = new ExtSettingItem();

        for (Object o : names) {
            String name = (String) o;

            code = owner.serviceSync.deleteDevice(name);
            if (code == 0 && StringUtils.equalsNullSafe(name, owner.deviceSync.deviceId)) {
                if (owner.deviceSync.deleteDevice(owner.serviceSync.deviceId) == 0) {
                    SettingItem master = new SettingItem();
                    master.value = name;
                    master.key = owner.serviceSync.deviceId;
                    owner.dbManager.removeKeyLink(master);
                }
            }

            if (code != 0) {
                break;
            }

            item.key = name;
            item.value = owner.serviceSync.deviceId;
            owner.dbManager.removeLockLink(item);
        }

        owner.sendMessage(16, code, 0, names);

        owner.setBusy(false);
    }

}
