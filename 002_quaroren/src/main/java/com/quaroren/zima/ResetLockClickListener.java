/*
 * Opens the reset flow in the current connection mode: BleActivity in mode 2, Otg1Activity
 * otherwise. In mode 2 with Bluetooth off, it shows a toast, asks to enable Bluetooth and returns
 * without opening anything.
 */
package com.quaroren.zima;

import android.content.Intent;
import android.view.View;

import com.quaroren.zima.util.DialogUtils;
import com.quaroren.zimaupdate.R;

class ResetLockClickListener implements View.OnClickListener
{
final HomeFragment homeFragment;
    ResetLockClickListener(HomeFragment hf)
    {
        homeFragment = hf;
    }
    @Override
    public void onClick(View v)
    {
        Intent g1Intent;
        if(homeFragment.deviceState.mode==2)
        {
            if (!homeFragment.logHolder.isBluetoothEnabled())
            {
                DialogUtils.showToast(2, homeFragment.getString(R.string.ui_info_ble_open));
                homeFragment.requestBluetoothEnable();
                return;
            }

            g1Intent = new Intent(homeFragment.getActivity(), BleActivity.class);
        }
        else
        {
            g1Intent = new Intent(homeFragment.getActivity(), Otg1Activity.class);
        }

        switch (v.getId())
        {
            case R.id.buttonHomeResetLock:

                // Set before the activity starts, and only when the clicked view is the reset lock
                // button.
                homeFragment.deviceState.level = 7;
                break;
            default:
                break;
        }

        homeFragment.startActivity(g1Intent);
    }
}
