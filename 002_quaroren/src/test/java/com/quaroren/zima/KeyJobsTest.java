package com.quaroren.zima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.quaroren.zima.app.DeviceController;
import com.quaroren.zimaupdate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import zimadevice.ZimaDevice;

/** The linked key's detail screen against the key stand-in: its data, its sound, and the lock it touches. */
@RunWith(RobolectricTestRunner.class)
public class KeyJobsTest {
    private final ZimaDevice key = new ZimaDevice(2, "11223344556677", "KEY1", "ZK01");

    private KeyDetailActivity detail() throws Exception {
        return Robolectric.buildActivity(KeyDetailActivity.class, BehindTheCheck.linkKeyOverBle(key)).setup().get();
    }

    private static String text(KeyDetailActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void detailShowsTheKeyAndSilencesIt() throws Exception {
        KeyDetailActivity screen = detail();
        assertEquals("1122-3344-5566.77", text(screen, R.id.textViewKeyId));
        assertEquals("01.02", text(screen, R.id.textViewKeyVersion));
        assertEquals("KEY1", text(screen, R.id.textViewDeviceName));

        screen.findViewById(R.id.textViewKeySilence).performClick();
        BehindTheCheck.shownDialog(R.id.imageViewInfoType).findViewById(R.id.button_yes).performClick();
        BehindTheCheck.await(() -> key.beep == 0);
    }

    @Test
    public void touchingLockOpensItsDetail() throws Exception {
        ZimaDevice lock = new ZimaDevice(1, "99887766554433", "LOCK1", "ZL01");
        lock.mapped.add(key.deviceId);
        key.touching = lock;
        KeyDetailActivity screen = detail();

        screen.findViewById(R.id.buttonUpdateLock).performClick();
        assertEquals(LockDetailActivity.class.getName(),
                BehindTheCheck.awaitStarted(screen).getComponent().getClassName());
        assertEquals("99887766554433", DeviceController.getInstance().serviceSync.deviceId);
        assertTrue(DeviceController.getInstance().serviceSync.containsDevice(key.deviceId));
    }
}
