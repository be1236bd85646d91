package com.quaroren.zima.device2;

import android.app.Activity;
import android.util.SparseArray;

import com.quaroren.zimaemnew.R;

/**
 * Titles of the device screen steps (DeviceStatus.state, as ZimaBaseActivity.getActionTitle maps them),
 * loaded once in the language of the activity that starts the app (AppManager.init).
 */
public class DeviceStateTexts {
    private static DeviceStateTexts instance = new DeviceStateTexts();

    private final SparseArray<String> texts = new SparseArray<String>();

    public static DeviceStateTexts getInstance() {
        return instance;
    }

    private DeviceStateTexts() {
    }

    public void loadTexts(Activity activity) {
        int[] titles = {R.string.logo, R.string.action_title_map, R.string.action_title_pwd,
                R.string.action_title_del_key, R.string.action_title_del_lock, R.string.action_title_name_key,
                R.string.action_title_name_lock, R.string.action_title_reset_lock, R.string.action_title_find_key};
        for (int state = 0; state < titles.length; state++) {
            texts.put(state, activity.getString(titles[state]));
        }
    }
}
