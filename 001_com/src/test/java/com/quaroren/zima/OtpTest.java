package com.quaroren.zima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quaroren.zima.data.entity.LoginUser;
import com.quaroren.zimaemnew.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.Timestamp;

/** A one-time password request: a lock picked by station gets its id and a new app code to send. */
@RunWith(RobolectricTestRunner.class)
public class OtpTest {
    @Test
    public void aLockPickedByStationGetsItsIdAndANewAppCode() {
        LocalDatabase db = LocalDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.clearAll();
        LoginUser user = new LoginUser();
        user.setPhone("5550001");
        user.setOperatorNo("op1");
        user.setTime(new Timestamp(System.currentTimeMillis()));
        db.saveLoginUser(user);
        AddWorkSheetTest.saveDepot5(912); // no prompt before the SMS

        GetOTPActivity otp = Robolectric.buildActivity(GetOTPActivity.class).setup().get();
        ListView stations = otp.findViewById(R.id.lv);
        stations.performItemClick(null, 0, 0);
        RecyclerView locks = otp.findViewById(R.id.recycle_view);
        locks.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        locks.layout(0, 0, 720, 1280);
        shadowOf(Looper.getMainLooper()).idle();
        locks.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.device_Name).performClick();

        assertEquals("30000000000701", ((TextView) otp.findViewById(R.id.lock)).getText().toString());
        assertTrue(((TextView) otp.findViewById(R.id.app_code)).getText().toString().matches("\\d{6}"));
    }
}
