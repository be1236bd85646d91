/*
 * Holds process-wide app state in one eagerly created singleton: settings, the comm utility, the
 * device controller, the current reader and the database. `init` wires the other singletons in a
 * fixed order: comm init, settings load, device controller, status names, database, then key
 * tables. It then runs `setupActivity` and sets `initialized` last. The `reader` field is shared
 * with `UsbDeviceManager`, which opens it. `bindReader` hands the reader to the comm utility and
 * device controller, and `releaseResources` closes it and hands them null. `checkSignature` fills
 * `versionCode`, `versionName` and `keyBytes` from the package signature.
 */
package com.quaroren.zima.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.sqlite.SQLiteDatabase;
import android.os.Debug;

import com.quaroren.zima.MainActivity;
import com.quaroren.zima.device3.DbHelper;
import com.quaroren.zima.message.StatusManager;
import com.quaroren.zima.util.CommUtils;
import com.quaroren.zima.util.DialogUtils;
import com.quaroren.zima.util.StringUtils;
import com.quaroren.zima.util.ZL;
import com.quaroren.zima.util.driver.CommListener;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

public class AppContext {
    byte mode = 1;
    byte level = 0;
    /**
     * Passed to `commUtils.init`. `checkSignature` replaces this array with the digest bytes, so
     * what the comm layer receives depends on whether `checkSignature` ran before `init`.
     */
    byte[] keyBytes = new byte[512];

    /**
     * Stays -1 and "1.0" until `checkSignature` reads the package info.
     */
    public int versionCode = -1;
    public String versionName = "1.0";
    public boolean tampered = false;

    public AppSettings settings = null;
    public CommUtils commUtils = null;
    public DeviceController deviceController = null;
    public Activity activity = null;
    public MainActivity mainActivity = null;
    ActivityManager activityManager = null;
    public CommListener reader = null;
    /** the running app-update thread, stopped when the main screen starts again */
    public Thread updater = null;

    public DbHelper dbHelper = null;
    public SQLiteDatabase database = null;

    /**
     * Set only at the very end of `init`, so it stays false if any step before it throws or ends
     * the process.
     */
    public boolean initialized = false;
    /**
     * True only when `commUtils.init` returned 0; any other code leaves it false, but `init`
     * carries on regardless.
     */
    public boolean commReady = false;

    private static AppContext instance = new AppContext();

    private AppContext() {
    }

    public static AppContext getInstance() {
        return instance;
    }

    public void init(Activity activity) {
        settings = AppSettings.getInstance();
        commUtils = CommUtils.getInstance();

        ZL.activity = activity;

        // `mode`, `keyBytes` and `level` are read at this moment, so later changes to them do not
        // reach the comm layer.
        int ret = commUtils.init(activity, mode, keyBytes, level);
        if (ret == 0) {
            commReady = true;
        }

        settings.load(activity);

        deviceController = DeviceController.getInstance();
        deviceController.init();

        // Must be set before `initDatabase`, because `DbHelper` is built from `this.activity`.
        this.activity = activity;

        StatusManager statusManager = StatusManager.getInstance();
        statusManager.loadNames(activity);

        initDatabase();
        // Key tables are set up only after the database above has been opened.
        KeyManager keyManager = KeyManager.getInstance();
        keyManager.initTables();

        // Runs the debugger and emulator checks, which may end the process before `initialized` is
        // set.
        setupActivity(activity);

        this.initialized = true;
    }

    /**
     * Ends the process when the app is flagged debuggable or a debugger is attached, setting
     * `tampered` first.
     */
    public void checkDebugger(Activity activity) {
        ApplicationInfo info = activity.getApplicationInfo();
        if ((info.flags &= ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            tampered = true;
            System.exit(0);
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        boolean debug = Debug.isDebuggerConnected();
        if (debug) {
            tampered = true;
            String str = null;
            level = (byte) str.charAt(0);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    /**
     * Runs `getprop ro.kernel.qemu` as a child process and returns true only when its first output
     * line parses as 1. Any exception yields false, including empty output, where `readLine` gives
     * null and `Integer.valueOf` throws.
     */
    boolean isEmulator() {
        boolean eFlag = false;
        Process mProcess = null;
        try {
            String cmd = "getprop ro.kernel.qemu";
            mProcess = Runtime.getRuntime().exec(cmd);
            DataOutputStream os = new DataOutputStream(mProcess.getOutputStream());
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(mProcess.getInputStream(), "GBK"));
            // Writes "exit" to the child's stdin and waits for it to finish before reading its
            // output.
            os.writeBytes("exit\n");
            os.flush();
            mProcess.waitFor();
            String strVal = reader.readLine();
            int val = Integer.valueOf(strVal);
            if (val == 1) {
                eFlag = true;
            }
        } catch (Exception e) {
        } finally {
            try {
                // If `exec` threw, `mProcess` is still null; the resulting exception is swallowed
                // here.
                mProcess.destroy();
            } catch (Exception e2) {
            }
        }
        return eFlag;
    }

    /**
     * Opens the database only once. Later calls keep the first helper even if `activity` has
     * changed since.
     */
    public void initDatabase() {
        if (dbHelper == null) {
            dbHelper = new DbHelper(activity);
            database = dbHelper.getWritableDatabase();
        }
    }

    /**
     * Ends the process when `isEmulator` reports true or the model property equals "sdk".
     */
    public void checkEmulator(Activity activity) {
        if (isEmulator()) {
            String str = null;
            level = (byte) str.charAt(0);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }

        String model = StringUtils.getSystemProperty(activity, "ro.product.model");
        if (StringUtils.equalsNullSafe(model, "sdk")) {
            String str = null;
            level = (byte) str.charAt(0);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    /**
     * Called after a new reader is opened, so the comm utility and controller both use the same
     * reader.
     */
    public void bindReader() {
        commUtils.setReader(reader);
        deviceController.setListener(reader);
    }

    /** The app is valid when its signature matches; the main screen shows an error otherwise. */
    public boolean isValid(MainActivity activity) {
        // Stored before the check, so it is kept whatever the result.
        mainActivity = activity;
        return checkSignature(activity);
    }

    /**
     * Takes the char string of the first signature, appends a fixed suffix and hashes it. It
     * stores the digest bytes in `keyBytes` and returns true only when the hex digest equals the
     * fixed constant. A missing package or an empty signature array returns false.
     */
    public boolean checkSignature(Activity activity) {
        boolean flag = false;
        PackageManager pm = activity.getPackageManager();
        String pkgName = activity.getPackageName();
        int flags = PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(pkgName, flags);
            // Version fields are updated even when the signature check later fails.
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
            Signature[] signatures = packageInfo.signatures;
            if (signatures.length != 0) {
                Signature sign = signatures[0];
                String signStr = sign.toCharsString();
                String key = signStr + "examplecorp";
                String digest = StringUtils.sha1Hex(key);
                // Replaced before the comparison, so a non-matching signature still changes
                // `keyBytes`.
                keyBytes = StringUtils.hexToBytes(digest);
                if (StringUtils.equalsNullSafe(digest, "E554B30FF57FAFB7162DE618CA6BF39A24741C8A")) {
                    flag = true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Resets progress state to not ready, with mode 0 and type 0. It then stops all device work
     * and closes the reader, printing any error and nulling the field.
     */
    public void releaseResources() {
        deviceController.progressState.setReady(false);
        deviceController.progressState.mode = 0;
        deviceController.progressState.setType((byte) 0);

        deviceController.stopAll();

        if (reader != null) {
            try {
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            reader = null;
        }

        // Passes the now-null reader on, so neither the comm utility nor the controller keeps the
        // closed one.
        commUtils.setReader(reader);
        deviceController.setListener(reader);
    }

    /**
     * Can be called again when the foreground activity changes. It updates all three activity
     * references before re-running the checks.
     */
    public void setupActivity(Activity activity) {
        this.activity = activity;
        DialogUtils.setCurrentActivity(activity);
        ZL.activity = activity;

        checkDebugger(activity);
        checkEmulator(activity);
    }
}
