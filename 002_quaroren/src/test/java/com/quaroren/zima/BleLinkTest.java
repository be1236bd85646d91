package com.quaroren.zima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;

import com.quaroren.zima.app.AppSettings;
import com.quaroren.zima.app.DeviceController;
import com.quaroren.zima.app.LogHolder;
import com.quaroren.zimaupdate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zimadevice.BleKeyLink;
import zimadevice.ZimaDevice;

/**
 * The BLE key link of BleActivity against the key stand-in: search, pick the key, link it, and the key's
 * sync runs over the GATT serial link.
 */
@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {
    @Test
    public void foundKeyIsLinkedAndSynced() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        LogHolder.getInstance().initialize(app);
        ZimaDevice key = new ZimaDevice(2, "11223344556677", "KEY1", "ZK01");
        BleKeyLink link = new BleKeyLink(key, "00:11:22:33:44:55", "HZM0001");
        BleActivity ble = BehindTheCheck.start(BleActivity.class);

        ble.findViewById(R.id.imageButtonFresh).performClick();
        link.advertise();
        View first = ble.findViewById(R.id.buttonKey1);
        BehindTheCheck.await(() -> first.getVisibility() == View.VISIBLE);

        first.findViewById(R.id.imageButtonKey).performClick();
        ble.findViewById(R.id.buttonNextStep).performClick();
        BehindTheCheck.await(() -> key.synced);
        assertTrue(DeviceController.getInstance().progressState.ready);
        assertEquals(link.device.getAddress(), AppSettings.getInstance().bleAddress);
    }
}
