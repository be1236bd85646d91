package com.quaroren.zima.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.quaroren.zima.tools.StateCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The time conversions of work sheets, logs and key authorisations, and the confirm dialog of the jobs. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    private final Integer dateMode = UpdateChecker.dateMode;

    @After
    public void restoreDateMode() {
        UpdateChecker.dateMode = dateMode;
    }

    @Test
    public void timeTextsGoToTimestampsAndToTheServerForm() {
        Timestamp picked = AppUtils.toTimestamp("2024-03-01 08:05");
        assertEquals(AppUtils.toTimestamp("2024-03-01 08:05:00"), picked);

        UpdateChecker.dateMode = 0;
        assertEquals("2024-03-01 08:05:00", AppUtils.toServerTime(picked));
        assertEquals("2024-03-01 08:05:00", AppUtils.toServerTime("2024-03-01 08:05"));
        UpdateChecker.dateMode = 1;
        String seconds = AppUtils.toServerTime(picked);
        assertEquals(String.valueOf(picked.getTime() / 1000), seconds);
        assertEquals(picked, AppUtils.toTimestamp(seconds));

        assertEquals("2024-03-01 08:05:00", AppUtils.formatAuthTime(seconds));
        assertEquals(null, AppUtils.toTimestamp(""));
    }

    @Test
    public void authorisationRangeMustBeOrderedAndNotOver() {
        long now = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String twoHoursAgo = format.format(new Date(now - 7200000L));
        String anHourAgo = format.format(new Date(now - 3600000L));
        String inAnHour = format.format(new Date(now + 3600000L));

        assertTrue(AppUtils.isTimeRangeValid(anHourAgo, inAnHour));
        assertFalse(AppUtils.isTimeRangeValid(twoHoursAgo, anHourAgo));
        assertFalse(AppUtils.isTimeRangeValid(inAnHour, anHourAgo));
    }

    @Test
    public void confirmDialogButtonsCallTheCallback() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> calls = new ArrayList<>();
        StateCallback callback = new StateCallback() {
            @Override
            public void onPrimaryState() {
                calls.add("primary");
            }

            @Override
            public void onSecondaryState() {
                calls.add("secondary");
            }
        };

        AppUtils.showConfirmDialog(activity, "Delete this picture?", callback)
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppUtils.showConfirmDialog(activity, "Delete this picture?", callback)
                .getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[secondary, primary]", calls.toString());
    }
}
