package com.quaroren.zima;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.view.View;

import com.quaroren.zima.app.AppSettings;
import com.quaroren.zimaupdate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The home page's BLE/OTG switch: the link type it sets is saved with AppSettings.savePrefs and
 * read back by readPrefs when the app starts again.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static View homeSwitch(MainActivity main) {
        return main.homeFragment.getView().findViewById(R.id.imageButtonSwitch);
    }

    private static int shownSwitch(MainActivity main) {
        return shadowOf(homeSwitch(main).getBackground()).getCreatedFromResId();
    }

    @Test
    public void switchToOtgSurvivesARestart() throws Exception {
        MainActivity main = BehindTheCheck.mainWithTabs();
        assertEquals(R.drawable.button_swich_blueteeth, shownSwitch(main));

        homeSwitch(main).performClick();
        BehindTheCheck.layout(main);
        assertEquals(R.drawable.button_swich_otg, shownSwitch(main));
        assertEquals(main.getString(R.string.ui_info_switch_otg), ShadowToast.getTextOfLatestToast());

        MainActivity again = BehindTheCheck.mainWithTabs();
        assertEquals(1, AppSettings.getInstance().serialType);
        assertEquals(R.drawable.button_swich_otg, shownSwitch(again));
    }

    @Test
    public void switchToBleAsksToEnableBluetoothOrSaysBleIsMissing() throws Exception {
        MainActivity main = BehindTheCheck.mainWithTabs();
        homeSwitch(main).performClick();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(main).clearNextStartedActivities();

        homeSwitch(main).performClick();
        BehindTheCheck.layout(main);
        assertEquals(R.drawable.button_swich_blueteeth, shownSwitch(main));
        assertEquals(2, AppSettings.getInstance().prefs.getInt("serialType", 0));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(main).getNextStartedActivity().getAction());

        homeSwitch(main).performClick();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        homeSwitch(main).performClick();
        BehindTheCheck.layout(main);
        assertEquals(main.getString(R.string.ui_info_ble_supported_err), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.button_swich_otg, shownSwitch(main));
    }
}
