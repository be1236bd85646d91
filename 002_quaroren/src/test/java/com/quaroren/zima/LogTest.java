package com.quaroren.zima;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quaroren.zima.message.StatusManager;
import com.quaroren.zimaupdate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The log screen: the settings screen's app-log entry opens LogActivity, which lists the
 * StatusManager records, newest first, each labelled from the command and result names.
 */
@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @Test
    public void settingsLogEntryListsTheRecordsNewestFirst() {
        SettingActivity settings = BehindTheCheck.start(SettingActivity.class);
        // as BaseDevice records a failed command: level, device type, 1, command, result, state
        StatusManager.getInstance().addRecord(2, 1, 1, 0x1, 3, 0, "");
        StatusManager.getInstance().addRecord(3, 2, 1, 0x6, 801, 1, "");

        settings.findViewById(R.id.textViewAppLog).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(LogActivity.class.getName(), open.getComponent().getClassName());
        LogActivity screen = Robolectric.buildActivity(LogActivity.class, open).setup().get();
        BehindTheCheck.layout(screen);

        ListView list = (ListView) screen.findViewById(R.id.listView);
        assertEquals(2, list.getChildCount());
        assertRow(list.getChildAt(0), "Read paired count-Device error", R.drawable.log_icon_key);
        assertRow(list.getChildAt(1), "Read device-No answer", R.drawable.log_icon_lock);
    }

    private static void assertRow(View row, String text, int icon) {
        TextView log = (TextView) row.findViewById(R.id.textViewLog);
        assertEquals(text, log.getText().toString());
        assertEquals(0xFFF08300, log.getCurrentTextColor());
        ImageView device = (ImageView) row.findViewById(R.id.imageViewDevice);
        assertEquals(icon, shadowOf(device.getDrawable()).getCreatedFromResId());
    }
}
