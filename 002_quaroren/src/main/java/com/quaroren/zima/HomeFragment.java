/*
 * Home screen for choosing between two connection modes and starting the lock reset flow. The mode
 * lives in deviceState.mode: 2 is drawn as Bluetooth, and any other value is drawn as OTG. It is
 * loaded from dataHolder.serialType when the view is created. buildDeviceFilter redraws the switch
 * button and writes the mode back to prefs. SwitchClickListener and ResetLockClickListener read or
 * change the same mode through this fragment, and a broadcast with what 100 forces mode 1.
 */
package com.quaroren.zima;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.quaroren.zimaupdate.R;

public class HomeFragment extends ZimaBaseFragment {


    ImageButton switchButton;
    Button resetLockButton;

    View.OnClickListener switchClickListener = new SwitchClickListener(this);

    View.OnClickListener resetLockClickListener = new ResetLockClickListener(this);


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(
                R.layout.fragment_home, container, false);

        switchButton = (ImageButton) rootView.findViewById(R.id.imageButtonSwitch);
        resetLockButton = (Button) rootView.findViewById(R.id.buttonHomeResetLock);
        switchButton.setOnClickListener(switchClickListener);
        resetLockButton.setOnClickListener(resetLockClickListener);

        super.onCreateView(inflater, container, savedInstanceState);

        deviceState.mode = dataHolder.serialType;
        // Below API 18 the mode is forced to 1, so a saved 2 becomes 1 and the next line saves it
        // as 1.
        if (Build.VERSION.SDK_INT<18)
        {
            deviceState.mode = 1;
        }

        // Needs switchButton, so it must stay after the views are looked up.
        buildDeviceFilter();

        // Only Bluetooth mode asks the user to turn Bluetooth on when the view opens.
        if(deviceState.mode==2)
        {
            requestBluetoothEnable();
        }

        return rootView;
    }

    @Override
    public void onDeviceBroadcast(Context c, Intent intent)
    {
        int what = intent.getIntExtra("what", -1);
        int arg1 = intent.getIntExtra("arg1", -1);
        int arg2 = intent.getIntExtra("arg2", -1);
        int arg3 = intent.getIntExtra("arg3", 0);
        int arg4 = intent.getIntExtra("arg4", 0);
        String str1 = intent.getStringExtra("str1");
        String str2 = intent.getStringExtra("str2");

        switch (what)
        {
            case 100:
                deviceState.mode = 1;
                buildDeviceFilter();
                break;
            default:
                break;
        }
    }


    public void buildDeviceFilter()
    {
        if (deviceState.mode == 2)          //蓝牙模式
            switchButton.setBackgroundResource(R.drawable.button_swich_blueteeth);
        else
            switchButton.setBackgroundResource(R.drawable.button_swich_otg);

        // Every redraw also persists the mode, so each caller of this method saves preferences.
        dataHolder.serialType =  deviceState.mode;
        dataHolder.savePrefs();
    }

    public void requestBluetoothEnable() {
        if (!logHolder.isBluetoothEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }
    }
}
