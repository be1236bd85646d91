/*
 * Toggles the home screen between mode 1 and mode 2. From mode 1 it calls detach on
 * UsbDeviceManager, then moves to mode 2 and asks to enable Bluetooth, but only on API 18 or later
 * with BLE support. If those checks fail, it stays in mode 1 and shows an error toast. From any
 * other mode it releases app resources and returns to mode 1.
 */
package com.quaroren.zima;

import android.os.Build;
import android.view.View;

import com.quaroren.zima.app.UsbDeviceManager;
import com.quaroren.zima.util.DialogUtils;
import com.quaroren.zimaupdate.R;

class SwitchClickListener implements View.OnClickListener
{
final HomeFragment homeFragment;
    SwitchClickListener(HomeFragment hf)
    {
        homeFragment = hf;
    }

    @Override
    public void onClick(View v)
    {
        if (homeFragment.deviceState.mode == 1 )
        {
                UsbDeviceManager.getInstance().detach();

                if (Build.VERSION.SDK_INT >= 18) {
                    if (homeFragment.logHolder.isBleSupported())
                    {
                        homeFragment.deviceState.mode = 2;
                        homeFragment.requestBluetoothEnable();
                        DialogUtils.showToast(0, homeFragment.getString(R.string.ui_info_switch_ble));
                    }
                    else
                    {
                        DialogUtils.showToast(2, homeFragment.getString(R.string.ui_info_ble_supported_err));
                    }
                }
                else {
                    DialogUtils.showToast(2, homeFragment.getString(R.string.ui_info_ble_version_err));
                }
        }
        else
        {
            homeFragment.appSettings.releaseResources();
            homeFragment.deviceState.mode = 1;
            DialogUtils.showToast(0, homeFragment.getString(R.string.ui_info_switch_otg));
        }

        // Runs on every path, so the button and the saved mode are refreshed even when the mode
        // did not change.
        homeFragment.buildDeviceFilter();
    }
}
