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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import zimadevice001.FieldKey;

/** The offline tools: with the key linked, "delete all authorisations" asks first, then empties the key. */
@RunWith(RobolectricTestRunner.class)
public class OfflineToolsTest {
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
}
