package com.quaroren.zima;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.quaroren.zima.ble.AppSettings;
import com.quaroren.zima.data.entity.DeviceType;
import com.quaroren.zima.data.entity.OperatorKey;
import com.quaroren.zima.data.entity.RetData;
import com.quaroren.zima.service.KeyService;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zimaemnew.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import updateserver.UpdateServer;
import zimadevice001.FieldKey;

/**
 * The key's firmware update: a linked key older than its model's project version is offered the update by the key
 * service; once confirmed, the firmware is fetched from the update host (the update-server setting points at the
 * stand-in) and the key screen, where a key was picked, writes it to the key block by block.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void confirm() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.button_yes).performClick();
    }

    @Test
    public void anOlderKeyIsOfferedItsFirmwareAndGetsItWhole() throws Exception {
        byte[] firmware = new byte[300];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) (i * 7);
        }
        File model = new File(folder.getRoot(), "firmware/0001");
        model.mkdirs();
        Files.write(new File(model, "01.03.bin").toPath(), firmware);
        UpdateServer updates = new UpdateServer(folder.getRoot(), 0);
        AppSettings.getInstance().updateServer = "http://localhost:" + updates.start() + "/";

        LocalDatabase db = LocalDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.clearAll();
        DeviceType type = new DeviceType();
        type.modal = "0001";
        type.prover = "01.03";
        type.updatemodal = 1;
        OperatorKey mine = new OperatorKey();
        mine.keyNo = "20000010221501";
        RetData data = new RetData();
        data.deviceTypes = new ArrayList<>(Collections.singletonList(type));
        data.operatorKeys = new ArrayList<>(Collections.singletonList(mine));
        AppUtils.saveRetData(data, db, null);

        KeyService.syncMode = false;
        Robolectric.buildService(KeyService.class).create().startCommand(0, 1);
        KeyActivity keyScreen = Robolectric.buildActivity(KeyActivity.class).setup().get();
        org.robolectric.util.ReflectionHelpers.setField(keyScreen.getSupportFragmentManager().findFragmentByTag("ble"),
                "bleKey", new com.quaroren.zima.data.entity.BleKey()); // the key the user picked on the key screen
        FieldKey key = new FieldKey(StringUtils2.MIN_TIMESTAMP.getTime(), new byte[] {0x20, 0, 0, 0x10, 0x22, 0x15});
        KeyDeviceJobsTest.link(key).syncTime(); // the key's test: it reports version 01.02
        for (int i = 0; i < 250 && !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        confirm(); // a new firmware is found
        confirm(); // keep the key powered while it updates
        for (int i = 0; i < 500 && key.firmware == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        updates.stop();
        assertArrayEquals(firmware, key.firmware);
    }
}
