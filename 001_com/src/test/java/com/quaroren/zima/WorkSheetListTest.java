package com.quaroren.zima;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.quaroren.zima.data.entity.RetData;
import com.quaroren.zima.data.entity.WorkSheel;
import com.quaroren.zima.tools.SharedPreferencesTools;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zimaemnew.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * The work-sheet list: the sheets a server answer stored in the DAO show in the list of their state;
 * the completed list holds the authorised sheets of the operator (applicant or worker) only.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkSheetListTest {
    private static WorkSheel sheet(String uid, String applicant, short authResult) {
        WorkSheel sheet = new WorkSheel();
        sheet.setUid(uid);
        sheet.setApplyOperNo(applicant);
        sheet.setAuthResult(authResult);
        sheet.setStationNo("st1");
        sheet.setWorkType(1);
        sheet.setApplyTime(new Timestamp(System.currentTimeMillis()));
        return sheet;
    }

    @Test
    public void theCompletedListShowsTheOperatorsAuthorisedSheets() throws Exception {
        LocalDatabase db = LocalDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.clearWorkSheel();
        SharedPreferencesTools.setOperatorNo("op1");
        RetData data = new RetData();
        data.workSheels = new ArrayList<>();
        data.workSheels.add(sheet("s1", "op1", (short) 1));
        data.workSheels.add(sheet("s2", "op1", (short) 1));
        data.workSheels.add(sheet("s3", "op1", (short) 0));
        data.workSheels.add(sheet("s4", "op2", (short) 1));
        AppUtils.saveRetData(data, db, null);

        TaskActivity tasks = Robolectric.buildActivity(TaskActivity.class,
                new Intent().putExtra("completed", "completed")).setup().get();
        ListView list = tasks.findViewById(R.id.listView);
        for (int i = 0; i < 250 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, list.getAdapter().getCount());
    }
}
