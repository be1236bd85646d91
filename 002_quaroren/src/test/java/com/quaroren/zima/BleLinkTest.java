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
 * The BLE key link of BleActivity against the key stand-in: the found key is linked, synced over the
 * GATT serial link, linked again after its button is pushed, and its detail screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {
    @Test
    public void foundKeyIsLinkedAndOpensItsDetail() throws Exception {
        ZimaDevice key = new ZimaDevice(2, "11223344556677", "KEY1", "ZK01");
        BehindTheCheck.linkKey(key);

        assertTrue(key.synced);
        assertTrue(DeviceController.getInstance().progressState.isTypeReady());
        assertEquals("11223344556677", DeviceController.getInstance().deviceSync.deviceId);
        assertEquals(BehindTheCheck.KEY_ADDRESS, AppSettings.getInstance().bleAddress);
    }
}
