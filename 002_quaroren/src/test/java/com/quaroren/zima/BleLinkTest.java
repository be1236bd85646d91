package com.quaroren.zima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;

import com.quaroren.zima.app.AppContext;
import com.quaroren.zima.app.AppSettings;
import com.quaroren.zima.app.DeviceController;
import com.quaroren.zima.app.LogHolder;
import com.quaroren.zimaupdate.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import zimadevice.BleKeyLink;
import zimadevice.ZimaDevice;

/**
 * The BLE key link of BleActivity against the key stand-in: search, pick the key, link it, and the key's
 * sync runs over the GATT serial link.
 */
@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {
    private ZimaDevice key;
    private BleKeyLink link;

    @Before
    public void startBehindTheCheck() {
        Context app = RuntimeEnvironment.getApplication();
        AppSettings.getInstance().prefs = null;
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.quaroren.zimaupdate").signatures =
                new Signature[] {new Signature("0123456789abcdef")};
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        LogHolder.getInstance().initialize(app);
        Robolectric.buildActivity(MainActivity.class).setup();
        key = new ZimaDevice(2, "11223344556677", "KEY1", "ZK01");
        link = new BleKeyLink(key, "00:11:22:33:44:55", "HZM0001");
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void foundKeyIsLinkedAndSynced() throws Exception {
        BleActivity ble = Robolectric.buildActivity(BleActivity.class).setup().get();
        AppContext.getInstance().init(ble);
        ble.findViewById(R.id.imageButtonFresh).performClick();
        link.advertise();
        View first = ble.findViewById(R.id.buttonKey1);
        await(() -> first.getVisibility() == View.VISIBLE);

        first.findViewById(R.id.imageButtonKey).performClick();
        ble.findViewById(R.id.buttonNextStep).performClick();
        await(() -> key.synced);
        assertTrue(DeviceController.getInstance().progressState.ready);
        assertEquals(link.device.getAddress(), AppSettings.getInstance().bleAddress);
    }
}
