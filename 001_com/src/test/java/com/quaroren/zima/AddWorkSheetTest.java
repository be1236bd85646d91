package com.quaroren.zima;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Looper;

import com.quaroren.zima.data.entity.Config;
import com.quaroren.zima.data.entity.Device;
import com.quaroren.zima.data.entity.RetData;
import com.quaroren.zima.data.entity.Station;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zimaemnew.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/**
 * A new work sheet: the station searched by its short name and picked opens the sheet for it; sent without its
 * required photo (its
 * devices checked), the sheet is refused, and with no work type stored the type's picker opens nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AddWorkSheetTest {
    /** Station st5 of company c1 with its lock, and the server setting of that id on, as the server sent them. */
    static void saveDepot5(int settingOn) {
        com.quaroren.zima.data.entity.Company company = new com.quaroren.zima.data.entity.Company();
        company.setCompanyno("c1");
        company.setType((short) 0);
        Station station = new Station();
        station.setCompanyNo("c1");
        station.setStationNo("st5");
        station.setStationName("Depot 5");
        Device lock = new Device();
        lock.setDeviceNo("d1");
        lock.setDeviceId("30000000000701");
        lock.setDevicename("Gate");
        lock.setStationNo("st5");
        RetData data = new RetData();
        data.companys = new ArrayList<>(Collections.singletonList(company));
        data.stations = new ArrayList<>(Collections.singletonList(station));
        data.devices = new ArrayList<>(Collections.singletonList(lock));
        Config setting = new Config();
        setting.setConfigId(settingOn);
        setting.setValue("1");
        data.configs = new ArrayList<>(Collections.singletonList(setting));
        AppUtils.saveRetData(data, LocalDatabase.getInstance(RuntimeEnvironment.getApplication()), null);
    }

    @Test
    public void theStationSearchedAndPickedOpensTheNewSheetForIt() {
        LocalDatabase db = LocalDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.clearAll();
        saveDepot5(905); // the server lets sheets be added without allocation
        Station yard = new Station();
        yard.setStationNo("st6");
        yard.setStationName("Yard 6");
        yard.setStationAb("YD6");
        yard.setCompanyNo("c1");
        db.saveStation(yard);
        AddTaskActivity pick = Robolectric.buildActivity(AddTaskActivity.class).setup().get();
        android.widget.ListView stations = pick.findViewById(R.id.lv);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, stations.getAdapter().getCount());
        androidx.appcompat.widget.Toolbar bar = pick.findViewById(R.id.toolbar);
        ((androidx.appcompat.widget.SearchView) bar.getMenu().findItem(R.id.search).getActionView()).setQuery("yd", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, stations.getAdapter().getCount());
        stations.performItemClick(null, 0, 0);
        Intent opened = shadowOf(pick).getNextStartedActivity();
        assertEquals(AddTaskDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("st6", opened.getStringExtra("station"));
    }

    @Test
    public void aSheetWithoutItsPhotoIsRefused() {
        LocalDatabase.getInstance(RuntimeEnvironment.getApplication()).clearAll();
        saveDepot5(905);

        AddTaskDetailActivity add = Robolectric.buildActivity(AddTaskDetailActivity.class,
                new Intent().putExtra("station", "st5")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        add.findViewById(R.id.work_type).performClick(); // no work type stored: nothing to pick
        add.findViewById(R.id.ok).performClick();
        android.widget.EditText photo = add.findViewById(R.id.pic1);
        assertEquals("PIC1" + add.getString(R.string.add_task_detail_no_fill), String.valueOf(photo.getError()));
    }
}
