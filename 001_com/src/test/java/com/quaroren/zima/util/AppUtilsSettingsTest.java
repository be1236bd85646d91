package com.quaroren.zima.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quaroren.zima.LocalDatabase;
import com.quaroren.zima.data.entity.Config;
import com.quaroren.zima.data.entity.LoginUser;
import com.quaroren.zima.data.entity.OperFuncAuth;
import com.quaroren.zima.data.entity.RetData;
import com.quaroren.zima.tools.SharedPreferencesTools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The server settings, permissions, session rules and photo files the screens and the key service rest on;
 * the settings as a server answer (RetData) stores them in the DAO.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsSettingsTest {
    private LocalDatabase db;

    @Before
    public void openDao() {
        db = LocalDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.clearConfig();
        db.clearLoginUser();
    }

    private static Config config(int id, String value) {
        Config c = new Config();
        c.setConfigId(id);
        c.setValue(value);
        return c;
    }

    private void storeConfigs(Config... configs) {
        RetData data = new RetData();
        data.configs = new ArrayList<>(Arrays.asList(configs));
        final boolean[] finished = {false};
        AppUtils.saveRetData(data, db, () -> finished[0] = true);
        assertTrue(finished[0]);
    }

    @Test
    public void settingsSentByTheServerTurnTheirJobsOnAndOff() {
        assertFalse("no row: off", AppUtils.isLogUploadEnabled(db));
        storeConfigs(config(938, "1"), config(939, "0"), config(948, "0008,0011"), config(956, "1500"));
        assertTrue(AppUtils.isLogUploadEnabled(db));
        assertFalse(AppUtils.isIncrementalSync(db));
        assertTrue(AppUtils.showForgetPwd(db, "0011"));
        assertFalse(AppUtils.showForgetPwd(db, "0001"));
        assertEquals(1500, AppUtils.getNotifyDelay());
    }

    @Test
    public void functionsNeedLevelOneUnlessTheUserIsAnAdministrator() {
        OperFuncAuth add = new OperFuncAuth();
        add.setId(121);
        add.setFuncType(121);
        add.setFuncLevel(0);
        db.saveOperFuncAuth(add);
        SharedPreferencesTools.setUserType(2);
        assertFalse(AppUtils.hasAddTaskAuth(db));
        SharedPreferencesTools.setUserType(4);
        assertTrue(AppUtils.hasAddTaskAuth(db));
    }

    @Test
    public void photosAreSavedInThePictureFolderAndATasksLeftoversCleaned() {
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        String dir = AppUtils.getPicDir();
        assertTrue(AppUtils.saveBitmap(photo, dir, "task1_0.jpg"));
        assertTrue(AppUtils.saveBitmap(photo, dir, "task2_0.jpg"));
        java.io.File kept = new java.io.File(dir, "task2_0.jpg");
        assertTrue(kept.length() > 0);
        AppUtils.cleanCache("task1");
        assertFalse(new java.io.File(dir, "task1_0.jpg").exists());
        assertTrue(kept.exists());
        assertTrue(AppUtils.deleteFile(kept));
        assertFalse(kept.exists());
    }

    @Test
    public void theOfflineTimeEndsAfterTheConfiguredHours() {
        LoginUser user = new LoginUser();
        user.setPhone("5550001");
        user.setOperatorNo("op1");
        user.setTime(new Timestamp(System.currentTimeMillis() - 5 * 3600000L));
        db.saveLoginUser(user);
        assertFalse("no limit set", AppUtils.isTimeExpired(db));
        storeConfigs(config(958, "6"));
        assertFalse(AppUtils.isTimeExpired(db));
        db.clearConfig();
        storeConfigs(config(958, "4"));
        assertTrue(AppUtils.isTimeExpired(db));
        assertTrue("the server session is older than the login interval", AppUtils.isSessionInvalid(db));
    }
}
