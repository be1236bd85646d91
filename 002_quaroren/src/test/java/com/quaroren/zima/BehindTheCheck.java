package com.quaroren.zima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.quaroren.zima.app.AppContext;
import com.quaroren.zima.app.AppSettings;
import com.quaroren.zima.app.DeviceController;
import com.quaroren.zima.app.LogHolder;
import com.quaroren.zima.message.DeviceState;
import com.quaroren.zima.message.StatusManager;
import com.quaroren.zima.util.StringUtils;
import com.quaroren.zimaupdate.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.BooleanSupplier;

import zimadevice.BleKeyLink;
import zimadevice.ZimaDevice;

/**
 * The start the tests share: the launcher runs as the app starts it (its signature is not the
 * release key, so the check fails and stays in force), and a test then begins behind the check.
 */
final class BehindTheCheck {
    /** The address and advertised name the key stand-in goes on the air with. */
    static final String KEY_ADDRESS = "00:11:22:33:44:55";

    private BehindTheCheck() {
    }

    /** Launches MainActivity as a new process would; the check fails and the pager stays hidden. */
    static MainActivity launchMain() {
        // singletons outlive a test: let a device worker of the last one end, then drop what a new process
        // would not have
        for (int i = 0; i < 500 && DeviceController.getInstance().busy; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        AppSettings.getInstance().prefs = null;
        // the start's automatic update check asks this machine (nothing answers there), not the host the code names
        AppSettings.getInstance().updateServer = "http://localhost:1";
        AppContext.getInstance().commReady = false;
        AppSettings.getInstance().serialType = 2;
        MainActivity.currentTab = 1;
        StatusManager.getInstance().records.clear();
        DeviceState state = DeviceController.getInstance().progressState;
        state.mode = 1;
        state.level = 0;
        state.setType((byte) 0);
        state.setStatus((byte) 0);
        state.setReady(false);
        DeviceController.getInstance().setBusy(false);
        AppContext.getInstance().reader = null;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.quaroren.zimaupdate").signatures =
                new Signature[] {new Signature("0123456789abcdef")};
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Launches the app, then starts the given screen behind the check with the context init. */
    static <T extends Activity> T start(Class<T> screen) {
        launchMain();
        T activity = Robolectric.buildActivity(screen).setup().get();
        init(activity);
        return activity;
    }

    /**
     * The init the program runs behind the check, with the key a passed check leaves for the native library (the
     * check itself still fails). Its debugger check ("flags &=") clears the app's ApplicationInfo flags, which
     * Robolectric's package manager shares, so that no later screen would start; the flags are put back after it.
     */
    static void init(Activity activity) {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        int flags = info.flags;
        try {
            Field key = AppContext.class.getDeclaredField("keyBytes");
            key.setAccessible(true);
            key.set(AppContext.getInstance(), StringUtils.hexToBytes("E554B30FF57FAFB7162DE618CA6BF39A24741C8A"));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        AppContext.getInstance().init(activity);
        assertTrue(AppContext.getInstance().commReady);
        info.flags = flags;
    }

    /**
     * Behind the check: the main screen's init, then its pager and tabs as onCreate's allowed
     * branch builds them (MainPagerAdapter, the private initTabs2, MainPageChangeListener), on the
     * launched MainActivity as host.
     */
    static MainActivity mainWithTabs() throws Exception {
        MainActivity main = launchMain();
        init(main);
        main.viewPager = (ViewPager) main.findViewById(R.id.id_viewpager);
        main.viewPager.setVisibility(View.VISIBLE);
        main.findViewById(R.id.zima_main_tab_bottom).setVisibility(View.VISIBLE);
        main.findViewById(R.id.textViewAppError).setVisibility(View.GONE);
        main.viewPager.setOffscreenPageLimit(3);
        MainPagerAdapter adapter = new MainPagerAdapter(main, main.getSupportFragmentManager());
        Field pagerAdapter = MainActivity.class.getDeclaredField("pagerAdapter");
        pagerAdapter.setAccessible(true);
        pagerAdapter.set(main, adapter);
        Method initTabs = MainActivity.class.getDeclaredMethod("initTabs2");
        initTabs.setAccessible(true);
        initTabs.invoke(main);
        main.viewPager.setOnPageChangeListener(new MainPageChangeListener(main));
        main.viewPager.setAdapter(adapter);
        main.viewPager.setCurrentItem(MainActivity.currentTab);
        main.highlightCurrentTab();
        layout(main);
        return main;
    }

    /**
     * The key linked over BLE on BleActivity as a user links it: search, the key advertises, pick it, next; the key
     * is synced, then pushed (its hint confirmed) and read again, then released (its hint confirmed): the key detail
     * it starts is returned once the controller is idle.
     */
    static KeyDetailActivity linkKey(ZimaDevice key) throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        LogHolder.getInstance().initialize(app);
        BleKeyLink link = new BleKeyLink(key, KEY_ADDRESS, "HZM0001");
        BleActivity ble = start(BleActivity.class);

        ble.findViewById(R.id.imageButtonFresh).performClick();
        link.advertise();
        View first = ble.findViewById(R.id.buttonKey1);
        await(() -> first.getVisibility() == View.VISIBLE);

        first.findViewById(R.id.imageButtonKey).performClick();
        ble.findViewById(R.id.buttonNextStep).performClick();
        await(() -> key.synced);
        pressYes();
        pressYes();
        await(() -> !DeviceController.getInstance().busy);
        return follow(ble, KeyDetailActivity.class);
    }

    /** Waits for a dialog with a yes button to show, as the app's hints and confirmations have, and presses it. */
    static void pressYes() throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.button_yes) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_yes).performClick();
    }

    /**
     * Waits for from to start a screen, checks it is the given one and starts it over from with the intent given.
     */
    static <T extends Activity> T follow(Activity from, Class<T> screen) throws InterruptedException {
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return over(from, screen, next);
    }

    /** Starts screen with the intent given on top of under, which is paused and stopped (its device receiver off). */
    static <T extends Activity> T over(Activity under, Class<T> screen, Intent intent) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(under);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(under);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Runs the main looper until done holds, while the app's threads work; fails after ten seconds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Three taps on a detail screen's count open its capacity dialog; the count is typed and confirmed. */
    static void enterCapacity(Activity detail, int countView, String count) throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            detail.findViewById(countView).performClick();
        }
        await(() -> shownDialog(R.id.editTextDeviceCap) != null);
        Dialog dialog = shownDialog(R.id.editTextDeviceCap);
        ((TextView) dialog.findViewById(R.id.editTextDeviceCap)).setText(count);
        dialog.findViewById(R.id.button_yes).performClick();
    }

    /** The newest dialog still showing that holds the view id, or null. */
    static Dialog shownDialog(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(id) != null) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** Lays the screen out and runs what the main looper holds, as a frame would. */
    static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
