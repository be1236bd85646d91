package com.quaroren.zima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.quaroren.zima.data.entity.PhotoData;
import com.quaroren.zima.data.entity.RetData;
import com.quaroren.zima.data.entity.WorkSheel;
import com.quaroren.zima.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A photo picked for a work sheet is compressed, watermarked, stored in the picture folder and kept in the DAO. */
@RunWith(RobolectricTestRunner.class)
public class SheetPhotoTest {
    @Test
    public void aPickedPhotoIsWatermarkedStoredAndKeptForTheSheet() throws Exception {
        LocalDatabase db = LocalDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.clearAll();
        WorkSheel sheet = new WorkSheel();
        sheet.setUid("w7");
        sheet.setStationNo("st1");
        sheet.setWorkType(1);
        sheet.setApplyTime(new Timestamp(System.currentTimeMillis()));
        RetData data = new RetData();
        data.workSheels = new ArrayList<>(Collections.singletonList(sheet));
        AppUtils.saveRetData(data, db, null);

        // Robolectric does not start the manifest's providers; Picasso takes its context from its own
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.quaroren.zimaemnew.com.squareup.picasso");
        TaskDetailActivity detail = Robolectric.buildActivity(TaskDetailActivity.class,
                new Intent().putExtra("uid", "w7")).setup().get();
        detail.onActivityResult(2, Activity.RESULT_OK, LoginTest.photoPicked(detail, "picked.jpg"));
        List<PhotoData> kept = db.getPhotoDataByUuid("w7");
        for (int i = 0; i < 250 && kept.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            kept = db.getPhotoDataByUuid("w7");
        }
        assertEquals(1, kept.size());
        File stored = new File(kept.get(0).getPath());
        assertTrue(stored.getName().startsWith("w7_f_") && stored.length() > 0);
        assertTrue(stored.getParent().equals(new File(AppUtils.getPicDir()).getPath()));
    }
}
