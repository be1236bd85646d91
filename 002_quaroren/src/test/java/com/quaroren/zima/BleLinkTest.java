package com.quaroren.zima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quaroren.zima.app.AppSettings;
import com.quaroren.zima.app.DeviceController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zimadevice.ZimaDevice;

/**
 * The BLE key link of BleActivity against the key stand-in: search, pick the key, link it, and the key's
 * sync runs over the GATT serial link.
 */
@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {
    @Test
    public void foundKeyIsLinkedAndSynced() throws Exception {
        ZimaDevice key = new ZimaDevice(2, "11223344556677", "KEY1", "ZK01");
        BehindTheCheck.linkKey(key);
        assertTrue(DeviceController.getInstance().progressState.ready);
        assertEquals(BehindTheCheck.KEY_ADDRESS, AppSettings.getInstance().bleAddress);
    }
}
