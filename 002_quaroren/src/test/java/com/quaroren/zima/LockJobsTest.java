package com.quaroren.zima;

import static com.quaroren.zima.BehindTheCheck.await;
import static com.quaroren.zima.BehindTheCheck.follow;
import static com.quaroren.zima.BehindTheCheck.pressYes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.quaroren.zima.app.DeviceController;
import com.quaroren.zima.util.CryptoUtil;
import com.quaroren.zimaupdate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import zimadevice.ZimaDevice;

/**
 * The lock jobs over the BLE key link, each from the key linked as BleLinkTest links it and touching the lock
 * stand-in: pair a lock with its password, the lock detail, change the lock password, delete a key from the lock,
 * reset the lock, and a wrong password refused. Over BLE the program starts ConnectLockActivity from no screen (only
 * Otg1Activity does), so the tests start it behind the check at the job's level, as the home's job buttons set it.
 */
@RunWith(RobolectricTestRunner.class)
public class LockJobsTest {
    private static final String PASSWORD = "12345678";
    private static final String OTHER_KEY = "22334455667788";

    private final ZimaDevice key = new ZimaDevice(2, "11223344556677", "KEY1", "ZK01");
    private final ZimaDevice lock = new ZimaDevice(1, "99887766554433", "LOCK1", "ZL01");
    private KeyDetailActivity keyDetail;

    {
        key.mode = 1;
        key.touching = lock;
        lock.password = CryptoUtil.makeToken(PASSWORD);
        lock.mode = -86;
        lock.mapped.add(OTHER_KEY);
    }

    @Test
    public void lockPairedWithItsPassword() throws Exception {
        linkKey();
        Activity input = enterPassword(1, PASSWORD);
        Activity finish = follow(input, FinishActivity.class);
        assertEquals(finish.getString(R.string.instruc_pairsuceed), text(finish, R.id.textViewInfo1));
        assertTrue(lock.mapped.contains(key.deviceId));
        assertTrue(key.mapped.contains(lock.deviceId));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        linkKey();
        Activity input = enterPassword(1, "87654321");
        await(() -> input.getString(R.string.ui_info_pwd_err).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(lock.mapped.contains(key.deviceId));
        assertNull(shadowOf(input).peekNextStartedActivity());
    }

    @Test
    public void lockDetailShowsTheLockRead() throws Exception {
        linkKey();
        keyDetail.findViewById(R.id.buttonUpdateLock).performClick();
        LockDetailActivity detail = follow(keyDetail, LockDetailActivity.class);
        assertEquals("9988-7766-5544.33", text(detail, R.id.textViewLockId));
        assertEquals("1/50", text(detail, R.id.textViewLockKeyCount));
        assertEquals("01.02", text(detail, R.id.textViewLockVersion));
        assertEquals("LOCK1", text(detail, R.id.textViewDeviceName));
        assertEquals(detail.getString(R.string.item_lock_mode_reset_no), text(detail, R.id.textViewLockMode));
    }

    @Test
    public void lockCapacitySetFromItsDetail() throws Exception {
        linkKey();
        keyDetail.findViewById(R.id.buttonUpdateLock).performClick();
        LockDetailActivity detail = follow(keyDetail, LockDetailActivity.class);
        BehindTheCheck.enterCapacity(detail, R.id.textViewLockKeyCount, "20");
        await(() -> lock.maxDeviceCount == 20 && !DeviceController.getInstance().busy);
    }

    @Test
    public void lockPasswordChanged() throws Exception {
        linkKey();
        ModifyPwdActivity modify = follow(linkLock(2), ModifyPwdActivity.class);
        ((TextView) modify.findViewById(R.id.editTextPwd)).setText(PASSWORD);
        ((TextView) modify.findViewById(R.id.editTextPwdNew)).setText("abcd1234");
        ((TextView) modify.findViewById(R.id.editTextPwdConfirm)).setText("abcd1234");
        modify.findViewById(R.id.buttonNextStep).performClick();
        Activity finish = follow(modify, FinishActivity.class);
        assertEquals(finish.getString(R.string.finish_pwd), text(finish, R.id.textViewInfo1));
        assertEquals(CryptoUtil.makeToken("abcd1234"), lock.password);
    }

    @Test
    public void keyDeletedFromLock() throws Exception {
        lock.mapped.add("33445566778899");
        linkKey();
        Activity input = enterPassword(3, PASSWORD);
        DeleteKeyActivity delete = follow(input, DeleteKeyActivity.class);
        BehindTheCheck.layout(delete);
        ListView list = (ListView) delete.findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        delete.findViewById(R.id.buttonNextStep).performClick();
        pressYes();
        await(() -> !lock.mapped.contains(OTHER_KEY) && list.getCount() == 1 && !DeviceController.getInstance().busy);
        assertEquals("[33445566778899]", lock.mapped.toString());
    }

    @Test
    public void lockReset() throws Exception {
        lock.mapped.add(key.deviceId);
        key.mapped.add(lock.deviceId);
        linkKey();
        ResetLockActivity reset = follow(linkLock(7), ResetLockActivity.class);
        reset.findViewById(R.id.buttonLockMode).performClick();
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.editTextDevicePwd)).setText(PASSWORD);
        pressYes();
        await(() -> reset.warningShown && !DeviceController.getInstance().busy);
        reset.findViewById(R.id.buttonNextStep).performClick();
        pressYes();
        Activity finish = follow(reset, FinishActivity.class);
        assertEquals(finish.getString(R.string.hint_reset_finish), text(finish, R.id.textViewInfo1));
        assertTrue(lock.mapped.isEmpty());
        assertFalse(key.mapped.contains(lock.deviceId));
        // the app reads the lock again after the reset
        await(() -> DeviceController.getInstance().serviceSync.deviceList.isEmpty()
                && !DeviceController.getInstance().busy);
    }

    /** The key linked over BLE (its detail showing); it touches the lock. */
    private void linkKey() throws Exception {
        keyDetail = BehindTheCheck.linkKey(key);
    }

    /** The lock linked at level 1 (pair) or 3 (delete a key), next, the password typed and confirmed. */
    private Activity enterPassword(int level, String password) throws Exception {
        InputLockPwdActivity input = follow(linkLock(level), InputLockPwdActivity.class);
        ((TextView) input.findViewById(R.id.editTextPwd)).setText(password);
        input.findViewById(R.id.buttonNextStep).performClick();
        return input;
    }

    /** ConnectLockActivity at a job's level: its link-lock hint confirmed, the lock read, then next. */
    private ConnectLockActivity linkLock(int level) throws Exception {
        DeviceController.getInstance().progressState.level = (byte) level;
        ConnectLockActivity connect = BehindTheCheck.over(keyDetail, ConnectLockActivity.class, null);
        pressYes();
        await(() -> lock.deviceName.equals(text(connect, R.id.textViewLockName))
                && !DeviceController.getInstance().busy);
        connect.findViewById(R.id.buttonNextStep).performClick();
        return connect;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
