package com.quaroren.zima;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zimaemnew.R;

/**
 * Finding and binding the e-key: started (for a result, or from the service) when no key is saved
 * yet. Hosts BleFragment, which searches BLE keys, connects the one the user picks, saves its
 * address (SharedPreferencesTools.setKeyMac) and closes this screen. Answers of the requests the
 * fragment makes through this activity (Bluetooth on: 905, location permission: 1911) go back
 * to it, and while this screen is in front the fragment gets the device broadcasts (as the main
 * screen registers its fragment).
 */
public class KeyActivity extends ZimaBaseActivity {
    private static final String FRAGMENT_TAG = "ble";
    private BleFragment bleFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key);
        MessageUtils.setupToolbar(this, getString(R.string.atools_link_ble), -1, true);

        Fragment f = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (f instanceof BleFragment) {
            bleFragment = (BleFragment) f;
        } else {
            bleFragment = new BleFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.key_container, bleFragment, FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        bleFragment.registerDeviceReceiver(this);
    }

    @Override
    public void onPause() {
        bleFragment.unregisterDeviceReceiver(this);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 905 && resultCode == Activity.RESULT_OK && bleFragment != null) {
            bleFragment.ensureLocationPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1911 && bleFragment != null) {
            bleFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
