package com.quaroren.zima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quaroren.zima.ble.AppManager;
import com.quaroren.zima.ble.DeviceManager;
import com.quaroren.zima.data.entity.KeyAuthInterval;
import com.quaroren.zima.data.entity.LockOperLog;
import com.quaroren.zima.util.CommUtils;
import com.quaroren.zima.util.StringUtils2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import zimadevice001.FieldKey;

/**
 * The key and lock jobs of the device layer, behind the start's checks: AppManager hands the link
 * (the key stand-in) to the devices as setupReader does after init, and DeviceManager's jobs run on
 * its worker and post their results.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyDeviceJobsTest {
    private static final byte[] KEY_ID = {0x20, 0x00, 0x00, 0x10, 0x22, 0x15};
    private static final byte[] LOCK_ID = {0x30, 0x00, 0x00, 0x00, 0x00, 0x07};

    private final List<Message> posted = new ArrayList<>();
    private DeviceManager devices;
    private FieldKey key;

    @Before
    public void linkTheKey() {
        key = new FieldKey(StringUtils2.MIN_TIMESTAMP.getTime(), KEY_ID);
        devices = link(key);
        devices.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                posted.add(Message.obtain(msg));
            }
        };
    }

    /** Hands the key to the devices as AppManager does after init (setupReader); the device layer starts idle. */
    static DeviceManager link(FieldKey key) {
        DeviceManager devices = DeviceManager.getInstance();
        devices.init();
        devices.setBusy(false);
        AppManager app = AppManager.getInstance();
        app.commUtils = CommUtils.getInstance();
        app.reader = devices;
        app.dataReader = key;
        app.setupReader();
        return devices;
    }

    private Message waitFor(int what) throws InterruptedException {
        for (int i = 0; i < 500 && devices.busy; i++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (Message m : posted) {
            if (m.what == what) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void syncTimeReadsTheKeyAndSetsAClockThatIsOff() throws Exception {
        key.keyClockOffsetMillis = -3600 * 1000L;
        devices.syncTime();
        Message done = waitFor(4);
        assertNotNull(done);
        assertEquals(0, done.arg1);
        assertEquals("20000010221501", devices.wiredDevice.deviceName);
        assertTrue(devices.wiredDevice.keyValid);
        assertEquals(80, devices.wiredDevice.getStatus());
        assertEquals("01.02", devices.wiredDevice.getVersionString());
        assertNotNull("the clock change is reported", waitFor(0x90000012));
        assertTrue(Math.abs(key.keyClockOffsetMillis) < 5000);
    }

    @Test
    public void anAuthorisationWrittenToTheKeyIsReadBack() throws Exception {
        KeyAuthInterval auth = new KeyAuthInterval();
        auth.lockId = "30000000000701";
        auth.NKey = "nkey0001";
        auth.workerId = 42;
        auth.start = new Timestamp(StringUtils2.MIN_TIMESTAMP.getTime() + 600_000_000L);
        auth.end = new Timestamp(auth.start.getTime() + 3_600_000L);
        devices.syncKeyAuth(auth);
        assertEquals(0, waitFor(0x9000000D).arg1);

        devices.readStatus();
        assertEquals(0, waitFor(0x90000010).arg1);
        assertEquals(1, devices.wiredDevice.authList.size());
        KeyAuthInterval back = devices.wiredDevice.authList.get(0);
        assertEquals(auth.lockId, back.lockId);
        assertEquals(auth.start, back.start);
        assertEquals(auth.end, back.end);
        assertEquals(42, back.workerId);
    }

    @Test
    public void aLockOpensWithItsNKeyAndItsLogReachesTheDao() throws Exception {
        key.lockId = LOCK_ID;
        devices.connectDevice("", "nkey0001", "");
        assertEquals(0, waitFor(0x9000000B).arg1);
        devices.syncTime();
        waitFor(4);

        devices.writeData("nkey0001", 60 * 1000, 7, false);
        assertEquals(0, waitFor(0x9000000A).arg1);
        assertTrue(key.lockOpen);

        devices.getBleInfo();
        assertEquals(0, waitFor(0x90000013).arg1);
        ArrayList<LockOperLog> logs = devices.bleDevice.lockLogs;
        assertEquals(1, logs.size());
        assertEquals("20000010221501", logs.get(0).keyId);
        assertEquals(7, logs.get(0).workerId);

        LocalDatabase db = LocalDatabase.getInstance(ZimaApplication.getGlobalContext());
        db.clearOperateLog();
        com.quaroren.zima.util.AppUtils.saveOperLogs(db, logs);
        assertEquals(1, db.getPendingOperateLogs().size());
    }

    @Test
    public void aWrongNKeyDoesNotOpenTheLock() throws Exception {
        key.lockId = LOCK_ID;
        key.lockNKey = "nkey0001";
        devices.writeData("nkey0002", 60 * 1000, 7, false);
        Message result = waitFor(0x9000000A);
        assertEquals(-5, result.arg1);
        assertEquals(6, devices.bleDevice.subErrorCode);
        assertTrue(!key.lockOpen);
    }

    @Test
    public void aLostLinkFailsTheJobWithTheWriteError() throws Exception {
        key.close();
        devices.syncTime();
        assertEquals(-202, waitFor(4).arg1);
    }
}
