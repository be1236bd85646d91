package com.quaroren.zima;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import com.quaroren.zima.app.DeviceController;
import com.quaroren.zimaupdate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import zimadevice.UsbKeyLink;
import zimadevice.ZimaDevice;

/** The USB-OTG key link of Otg1Activity against the key stand-in: a new key is plugged in, read and named. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbKeyLink.Connection.class)
public class OtgLinkTest {
    @Test
    public void pluggedNewKeyIsReadAndNamed() throws Exception {
        ZimaDevice key = new ZimaDevice(2, "11223344556677", "zimakey", "ZK01");
        BehindTheCheck.launchMain();
        DeviceController.getInstance().progressState.mode = 1;
        DeviceController.getInstance().progressState.level = 5;
        Otg1Activity otg = Robolectric.buildActivity(Otg1Activity.class).setup().get();
        BehindTheCheck.init(otg);
        assertEquals("Connect over USB", ((TextView) otg.findViewById(R.id.textViewInstrucLinkPhone)).getText().toString());

        new UsbKeyLink().plug(RuntimeEnvironment.getApplication(), key);
        BehindTheCheck.await(() -> DeviceController.getInstance().progressState.isTypeReady());
        BehindTheCheck.await(() -> otg.findViewById(R.id.layoutStep2).isShown());
        // the plug-in read goes on to a lock the key might touch; the name is sent once it is done
        BehindTheCheck.await(() -> !DeviceController.getInstance().busy);

        ((EditText) otg.findViewById(R.id.editTextRenameKey)).setText("KEYA");
        otg.findViewById(R.id.buttonNextStep).performClick();
        BehindTheCheck.follow(otg, FinishActivity.class);
        assertEquals("KEYA", key.deviceName);
    }
}
