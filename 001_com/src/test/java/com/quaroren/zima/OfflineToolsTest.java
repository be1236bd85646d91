package com.quaroren.zima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.quaroren.zima.atool.OfflineToolsHolder;
import com.quaroren.zima.ble.DeviceManager;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zimaemnew.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import zimadevice001.FieldKey;

/**
 * The offline tools: with the key linked, "delete all authorisations" asks first, then empties the key; "delete the
 * unlock logs" keeps the key's logs in the DAO, then clears them on the key.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineToolsTest {
    /** The phone has Bluetooth LE, on: the BLE manager set up as the app's start does there. */
    static void bluetoothLeOn() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        com.quaroren.zima.ble.BleManager.getInstance().init(app);
        shadowOf(((android.bluetooth.BluetoothManager) app.getSystemService(android.content.Context.BLUETOOTH_SERVICE))
                .getAdapter()).setEnabled(true);
    }

    /** The offline tools grid of the screen (OfflineToolsHolder). */
    static AdapterView<?> offlineTools(View view) {
        if (view instanceof AdapterView && ((AdapterView<?>) view).getOnItemClickListener() instanceof OfflineToolsHolder) {
            return (AdapterView<?>) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = offlineTools(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void deletingAllAuthorisationsEmptiesTheLinkedKey() throws Exception {
        FieldKey key = new FieldKey(StringUtils2.MIN_TIMESTAMP.getTime(), new byte[] {0x20, 0, 0, 0x10, 0x22, 0x15});
        key.authorisations.add(new byte[32]);
        DeviceManager devices = KeyDeviceJobsTest.link(key);
        devices.state.setConnected(true);

        AToolsActivity tools = Robolectric.buildActivity(AToolsActivity.class).setup().get();
        AdapterView<?> list = offlineTools(tools.getWindow().getDecorView());
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, key.authorisations.size());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 250 && !key.authorisations.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertTrue(key.authorisations.isEmpty());
    }

    @Test
    public void theKeysUnlockLogsAreKeptThenClearedOnTheKey() throws Exception {
        LocalDatabase db = LocalDatabase.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        db.clearAll();
        com.quaroren.zima.data.entity.OperFuncAuth logs = new com.quaroren.zima.data.entity.OperFuncAuth();
        logs.setFuncType(300); // may clear the key's logs
        logs.setFuncLevel(1);
        db.saveOperFuncAuth(logs);
        FieldKey key = new FieldKey(StringUtils2.MIN_TIMESTAMP.getTime(), new byte[] {0x20, 0, 0, 0x10, 0x22, 0x15});
        for (int minute = 1; minute <= 2; minute++) { // lock 300000000007 opened: minutes since the epoch, worker 7
            key.keyLog.add(new byte[] {0x51, 0x30, 0, 0, 0, 0, 0x07, 1, 0, 0, (byte) minute, 0, 0, 0, 7, 0});
        }
        KeyDeviceJobsTest.link(key).state.setConnected(true);
        bluetoothLeOn();

        AToolsActivity tools = Robolectric.buildActivity(AToolsActivity.class).setup().get();
        tools.sendBroadcast(new android.content.Intent("device_ble_connected")); // the log tools are enabled
        shadowOf(Looper.getMainLooper()).idle();
        ((AdapterView<?>) tools.findViewById(R.id.atools_log_gridview)).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 250 && !key.keyLog.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(key.keyLog.isEmpty());
        assertEquals(2, db.getPendingOperateLogs().size());
        assertEquals("30000000000701", db.getPendingOperateLogs().get(0).getLockId());
        for (com.quaroren.zima.data.entity.LogInfo kept : db.getPendingOperateLogs()) {
            db.markOperateLogUploaded(kept); // as the key service does after the server's ok
        }
        assertEquals(0, db.getPendingOperateLogs().size());
    }
}
