package com.quaroren.zima;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.quaroren.zima.app.AppSettings;
import com.quaroren.zimaupdate.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import updateserver.UpdateServer;
import zimadevice.ZimaDevice;

/**
 * The app update checks (the main screen's on resume, the settings screen's when asked), against
 * the update server stand-in that the updateServer setting points at. The app starts as it does
 * (the signature check fails and stays), and the test begins behind the check with the context
 * init the main screen runs after it.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UpdateServer server;
    private SettingActivity settings;

    @Before
    public void startBehindTheCheck() throws Exception {
        server = new UpdateServer(folder.getRoot(), 0);
        int port = server.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("com.quaroren.zima.preferences",
                Context.MODE_PRIVATE).edit().putString("updateServer", "http://localhost:" + port).commit();
        settings = BehindTheCheck.start(SettingActivity.class);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void publish(int verCode) throws Exception {
        Files.write(new File(folder.getRoot(), "appverupdate.json").toPath(), ("[{\"verCode\":\"" + verCode
                + "\",\"verName\":\"1.1\",\"verInfo\":\"fixes\",\"fileSize\":\"5\",\"fileName\":\"zima-1.1.apk\"}]")
                .getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void resumeCheckOffersANewerAppDownloadedAndHandedToTheInstaller() throws Exception {
        publish(2);
        byte[] apk = "APK11".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(folder.getRoot(), "zima-1.1.apk").toPath(), apk);

        AppSettings.getInstance().checking = false; // as in a new process, whose first resume runs the check
        Robolectric.buildActivity(MainActivity.class).setup();
        BehindTheCheck.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) offer.findViewById(R.id.textViewInfo)).getText().toString().contains("1.1"));

        offer.findViewById(R.id.button_yes).performClick();
        AppSettings config = AppSettings.getInstance();
        File saved = new File(config.getAppPath() + config.apkName);
        Intent[] install = new Intent[1];
        BehindTheCheck.await(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void newerKeyFirmwareIsDownloadedAndWrittenToTheLinkedKey() throws Exception {
        File models = new File(folder.getRoot(), "firmware/ZK01");
        models.mkdirs();
        byte[] image = new byte[300];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7);
        }
        Files.write(new File(models, "01.03.bin").toPath(), image);
        ZimaDevice key = new ZimaDevice(2, "11223344556677", "KEY1", "ZK01");
        KeyDetailActivity detail = BehindTheCheck.linkKey(key);

        detail.findViewById(R.id.buttonUpdateKey).performClick();
        BehindTheCheck.await(() -> BehindTheCheck.shownDialog(R.id.imageViewInfoType) != null);
        Dialog offer = BehindTheCheck.shownDialog(R.id.imageViewInfoType);
        assertTrue(((TextView) offer.findViewById(R.id.textViewInfo)).getText().toString().contains("01.03"));
        offer.findViewById(R.id.button_yes).performClick();
        BehindTheCheck.await(() -> key.image != null);
        assertArrayEquals(image, key.image);
    }

    @Test
    public void newerLockFirmwareIsWrittenToTheLockTheKeyTouches() throws Exception {
        File models = new File(folder.getRoot(), "firmware/ZL01");
        models.mkdirs();
        byte[] image = new byte[200];
        Arrays.fill(image, (byte) 0x5A);
        Files.write(new File(models, "02.00.bin").toPath(), image);
        ZimaDevice key = new ZimaDevice(2, "11223344556677", "KEY1", "ZK01");
        ZimaDevice lock = new ZimaDevice(1, "99887766554433", "LOCK1", "ZL01");
        key.touching = lock;
        KeyDetailActivity keyDetail = BehindTheCheck.linkKey(key);
        keyDetail.findViewById(R.id.buttonUpdateLock).performClick();
        LockDetailActivity detail = BehindTheCheck.follow(keyDetail, LockDetailActivity.class);

        detail.findViewById(R.id.textViewLockVersion).performClick();
        BehindTheCheck.await(() -> BehindTheCheck.shownDialog(R.id.imageViewInfoType) != null);
        BehindTheCheck.shownDialog(R.id.imageViewInfoType).findViewById(R.id.button_yes).performClick();
        String warning = detail.getString(R.string.hint_update_lock_warnning);
        BehindTheCheck.await(() -> BehindTheCheck.shownDialog(R.id.imageViewInfoType) != null
                && warning.equals(((TextView) BehindTheCheck.shownDialog(R.id.imageViewInfoType)
                        .findViewById(R.id.textViewInfo)).getText().toString()));
        BehindTheCheck.shownDialog(R.id.imageViewInfoType).findViewById(R.id.button_yes).performClick();
        BehindTheCheck.await(() -> lock.image != null);
        assertArrayEquals(image, lock.image);
    }

    @Test
    public void askedCheckTellsTheSameVersionIsCurrentAndNoAnswerAFailure() throws Exception {
        String current = RuntimeEnvironment.getApplication().getString(R.string.ui_hint_check_update_new);
        String none = RuntimeEnvironment.getApplication().getString(R.string.ui_hint_check_update_err);
        publish(1);
        settings.findViewById(R.id.textViewNewAppVersion).performClick();
        BehindTheCheck.await(() -> current.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();

        new File(folder.getRoot(), "appverupdate.json").delete();
        settings.findViewById(R.id.imageViewNewAppVersionNext).performClick();
        BehindTheCheck.await(() -> none.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
