package com.quaroren.zima;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.quaroren.zimaupdate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import zimadevice.ZimaDevice;

/** The linked key's detail screen against the key stand-in: its data and its sound. */
@RunWith(RobolectricTestRunner.class)
public class KeyJobsTest {
    private static String text(KeyDetailActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void detailShowsTheKeyAndSilencesIt() throws Exception {
        ZimaDevice key = new ZimaDevice(2, "11223344556677", "KEY1", "ZK01");
        KeyDetailActivity screen = BehindTheCheck.linkKey(key);
        assertEquals("1122-3344-5566.77", text(screen, R.id.textViewKeyId));
        assertEquals("01.02", text(screen, R.id.textViewKeyVersion));
        assertEquals("KEY1", text(screen, R.id.textViewDeviceName));

        screen.findViewById(R.id.textViewKeySilence).performClick();
        BehindTheCheck.shownDialog(R.id.imageViewInfoType).findViewById(R.id.button_yes).performClick();
        BehindTheCheck.await(() -> key.beep == 0);
    }

    @Test
    public void capacitySetOnceTheLockIsRead() throws Exception {
        ZimaDevice key = new ZimaDevice(2, "11223344556677", "KEY1", "ZK01");
        key.touching = new ZimaDevice(1, "99887766554433", "LOCK1", "ZL01");
        KeyDetailActivity screen = BehindTheCheck.linkKey(key);
        screen.findViewById(R.id.buttonUpdateLock).performClick();
        BehindTheCheck.follow(screen, LockDetailActivity.class);

        BehindTheCheck.enterCapacity(screen, R.id.textViewKeyLockCount, "30");
        BehindTheCheck.await(() -> key.maxDeviceCount == 30);
    }
}
