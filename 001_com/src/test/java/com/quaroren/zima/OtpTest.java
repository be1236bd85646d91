package com.quaroren.zima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.telephony.ISms;
import com.quaroren.zima.data.entity.LoginUser;
import com.quaroren.zima.tools.CipherTools;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zimaemnew.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowServiceManager;

import java.sql.Timestamp;

/**
 * A one-time password request: a lock picked by station gets its id and a new app code to send by SMS; the code
 * made from that app code gives the lock's NKey.
 */
@RunWith(RobolectricTestRunner.class)
public class OtpTest {
    /** Logs a user in, with the server setting of that id on, and picks lock d1 of station st5. */
    private static GetOTPActivity pickTheLock(int settingOn) {
        LocalDatabase db = LocalDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.clearAll();
        LoginUser user = new LoginUser();
        user.setPhone("5550001");
        user.setOperatorNo("op1");
        user.setTime(new Timestamp(System.currentTimeMillis()));
        db.saveLoginUser(user);
        AddWorkSheetTest.saveDepot5(settingOn);

        GetOTPActivity otp = Robolectric.buildActivity(GetOTPActivity.class).setup().get();
        ListView stations = otp.findViewById(R.id.lv);
        stations.performItemClick(null, 0, 0);
        RecyclerView locks = otp.findViewById(R.id.recycle_view);
        locks.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        locks.layout(0, 0, 720, 1280);
        shadowOf(Looper.getMainLooper()).idle();
        locks.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.device_Name).performClick();
        return otp;
    }

    @Test
    public void aLockPickedByStationGetsItsIdAndANewAppCode() {
        GetOTPActivity otp = pickTheLock(912); // no prompt before the SMS
        assertEquals("30000000000701", ((TextView) otp.findViewById(R.id.lock)).getText().toString());
        assertTrue(((TextView) otp.findViewById(R.id.app_code)).getText().toString().matches("\\d{6}"));
    }

    @Test
    public void theCodeMadeFromTheShownAppCodeGivesTheLocksNKey() {
        GetOTPActivity otp = pickTheLock(912);
        String appCode = ((TextView) otp.findViewById(R.id.app_code)).getText().toString();
        byte[] nKey = StringUtils2.hexToBytes(CipherTools.encrypt("nkey0001")); // the NKey as the app encodes it
        String code = StringUtils2.toHexString(StringUtils2.aesEncrypt(nKey, StringUtils2.hexToBytes(StringUtils2.md5Hex(appCode + "Sjki#4"))));
        ((EditText) otp.findViewById(R.id.pwds)).setText(code);
        otp.findViewById(R.id.btn_ok).performClick();
        assertEquals("nkey0001", LocalDatabase.getInstance(otp).getNewNKey("30000000000701").getNewNKey());
    }

    @Test
    public void theRequestIsSentBySmsToTheServersNumber() {
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() { // a phone's SMS service, its SIM's
            @Override
            public int getPreferredSmsSubscription() {
                return 1;
            }

            @Override
            public android.os.IBinder asBinder() {
                return new android.os.Binder();
            }
        });
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        GetOTPActivity otp = pickTheLock(112); // the SMS number: "1"
        String appCode = ((TextView) otp.findViewById(R.id.app_code)).getText().toString();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("1", sent.getDestinationAddress());
        assertTrue(sent.getText().contains("30000000000701," + appCode));
    }
}
