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
        owner.post(2, 0, 0, null);

        int code = 0;
        ExtSettingItem item = new ExtSettingItem();

        for (Object o : names) {
            String name = (String) o;

            code = owner.extended.bind(name);
            if (StringUtils.equalsNullSafe(name, owner.device.serial)) {
                if (owner.device.verify(owner.extended.serial) == 0) {
                    SettingItem master = new SettingItem();
                    master.value = name;
                    master.key = owner.extended.serial;
                    owner.keys.saveSetting(master);
                }
            }

            if (code != 0) {
                break;
            }

            item.key = name;
            item.value = owner.extended.serial;
            owner.keys.saveExtSetting(item);
        }

        owner.post(16, code, 0, names);

        owner.setBusy(false);

        Looper.loop();
    }

}
