package com.quaroren.zima;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.quaroren.zima.data.entity.RetData;
import com.quaroren.zima.data.entity.TroubleItem;
import com.quaroren.zima.data.entity.WorkSheel;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zimaemnew.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The troubles of a work sheet, as the server sent them: submitted with none marked, they are refused; asking
 * for the location with location off takes the code's prompt to the location settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PreventiveTest {
    @Test
    public void troublesSubmittedWithNoneMarkedAreRefused() throws Exception {
        PreventiveActivity troubles = openTroubles();
        troubles.findViewById(R.id.submit).performClick();
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(troubles.getString(R.string.add_task_detail_no_sel), ShadowToast.getTextOfLatestToast());
        assertEquals(1, LocalDatabase.getInstance(troubles).getTroubleItems("p1").size());
    }

    @Test
    public void locationOffPromptsForTheLocationSettings() throws Exception {
        android.location.LocationManager locations = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(false);
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, false);
        PreventiveActivity troubles = openTroubles();
        troubles.findViewById(R.id.get_location_ll).performClick();
        androidx.appcompat.app.AlertDialog prompt = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        prompt.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(troubles).getNextStartedActivityForResult().intent.getAction());
    }

    private static PreventiveActivity openTroubles() throws Exception {
        // the app's one toast outlives a test's application: a new process starts without it
        java.lang.reflect.Field toast = MessageUtils.class.getDeclaredField("shortToast");
        toast.setAccessible(true);
        toast.set(null, null);
        LocalDatabase db = LocalDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.clearAll();
        WorkSheel sheet = new WorkSheel();
        sheet.setUid("p1");
        sheet.setStationNo("st1");
        sheet.setWorkType(4);
        sheet.setApplyTime(new Timestamp(System.currentTimeMillis()));
        TroubleItem trouble = new TroubleItem();
        trouble.setItemId(1);
        trouble.setItemDetail("Door seal worn");
        RetData data = new RetData();
        data.workSheels = new ArrayList<>(Collections.singletonList(sheet));
        data.troubleItems = new ArrayList<>(Collections.singletonList(trouble));
        AppUtils.saveRetData(data, db, null);

        return Robolectric.buildActivity(PreventiveActivity.class,
                new Intent().putExtra("uid", "p1").putExtra("trouble", true)).setup().get();
    }
}
