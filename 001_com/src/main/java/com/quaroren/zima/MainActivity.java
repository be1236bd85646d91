/*
 * Runs the app's main screen: a one-page ViewPager showing a HomeFragment, three bottom tabs,
 * pull-to-refresh and an upward-swipe gesture that starts a BLE detection round. onCreate starts
 * KeyService, has AppManager verify the app signature, and wires a BleConnectionMonitor. The
 * monitor's unlocked callback checks the stored login, its age and offline expiry, and wipes user
 * data and sends the user to login when a check fails. onStart routes to login, gesture
 * verification or gesture setup, or else runs the storage, location and GPS permission chain,
 * which continues in onActivityResult and onRequestPermissionsResult. Broadcast receivers
 * registered in onResume turn service events into dialogs, toasts, forced logouts and navigation,
 * and the static currentTab and needsVerify are shared by every instance.
 */
package com.quaroren.zima;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.quaroren.zima.ble.AppManager;
import com.quaroren.zima.ble.BleManager;
import com.quaroren.zima.ble.DeviceManager;
import com.quaroren.zima.ble.ManagerHolder;
import com.quaroren.zima.ble.UpdateManager;
import com.quaroren.zima.ble.UserSession;
import com.quaroren.zima.data.entity.BleKey;
import com.quaroren.zima.data.entity.LoginUser;
import com.quaroren.zima.data.entity.Token;
import com.quaroren.zima.data.entity.VerInfo;
import com.quaroren.zima.LocalDatabase;
import com.quaroren.zima.device2.DeviceStateTexts;
import com.quaroren.zima.device2.DeviceStatus;
import com.quaroren.zima.fragment.HomeFragment;
import com.quaroren.zima.maps.googlemaps.permission.PermissionHelper;
import com.quaroren.zima.service.BleConnectionMonitor;
import com.quaroren.zima.service.KeyService;
import com.quaroren.zima.tools.SharedPreferencesTools;
import com.quaroren.zima.tools.StateCallback;
import com.quaroren.zima.util.ActionCallback3;
import com.quaroren.zima.util.ActivityStack;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.CommUtils;
import com.quaroren.zima.util.ConfirmCallback;
import com.quaroren.zima.util.LanguageUtils;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zima.util.ZL;
import com.quaroren.zimaemnew.R;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as the SwipeRefreshLayout listener, so a pull on the refresh layout calls onRefresh
 * below.
 */
public class MainActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Created lazily by showLoading and reused for every later loading message, so only one
     * loading dialog exists per activity; dismissLoading hides it.
     */
    private Dialog progressDialog;
    /**
     * Time of the previous back press, read from StringUtils2.getAdjustedTimeMillis, used by
     * onKeyDown to detect a double press.
     */
    private long lastBackTime;
    /**
     * Y positions of the last ACTION_DOWN and ACTION_UP, compared in dispatchTouchEvent;
     * setPullRefreshActive(false) resets both to 0.
     */
    private float touchDownY;
    private float touchUpY;
    /**
     * True while a swipe-started detection round is running, so a second swipe within the
     * 15-second window does not start another round.
     */
    private boolean pullRefreshActive;


    /**
     * Starts at 100 but onCreate replaces it with three times the scaled touch slop, and a swipe
     * must cover four times this value: with a slop of 8 px it becomes 24, giving a 96 px
     * threshold.
     */
    private int swipeDistance = 100;
    /**
     * Pager adapter that reports a count of 1, so the pager only asks for position 0, and getItem
     * returns the first fragment added through addFragment.
     */
    class MainPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {


        private List<Fragment> fragments = new ArrayList<>();

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Fragment getItem(int position) {
            // initTabs must add a fragment before the adapter is attached, or this get(0) throws
            // IndexOutOfBoundsException.
            return fragments.get(0);
        }


        public void addFragment(Fragment fragment){
            fragments.add(fragment);
        }


    }


    /**
     * Click handler shared by a tab's layout and its button; it moves the pager to a fixed index,
     * and a page change then restyles the tabs through pageChangeListener.
     */
    public class TabClickListener implements View.OnClickListener {

        private int tabIndex = 0;

        public TabClickListener(int index) {
            this.tabIndex = index;
        }

        @Override
        public void onClick(View v) {
            viewPager.setCurrentItem(tabIndex);
        }

    }


    private MainPagerAdapter adapter;

    Button lockButton, keyButton, homeButton;
    private LinearLayout lockTab, keyTab, homeTab;
    private ViewPager viewPager;
    /**
     * Static, so the selected tab survives activity recreation (for example after a language
     * change); defaults to 1 (home), is reset to 1 on a double-back exit, and picks the options
     * menu in onCreateOptionsMenu.
     */
    static int currentTab = 1;
    Toolbar toolbar;
    TextView appErrorText;


    /**
     * Singletons fetched in onCreate; startupChecker also keeps a reference to the current
     * MainActivity, which the next instance releases.
     */
    protected AppManager startupChecker = null;
    protected DeviceManager keyManager;
    protected UserSession userSession = UserSession.getInstance();
    protected UpdateManager activityHolder;
    ZimaApplication app;

    /**
     * Registered in each onResume and unregistered in each onPause, so it only handles broadcasts
     * while the activity is in the foreground.
     */
    private ActionReceiver actionReceiver;
    /**
     * Created in onCreate once the signature check passes, and unregistered in onDestroy when
     * present.
     */
    private BleConnectionMonitor syncTask;
    /**
     * verInfo is filled by the new-app broadcast and re-checked in onResume until verInfoChecked
     * is set; pwdDialogShowing stops a second password dialog from stacking on the first.
     */
    VerInfo verInfo;
    boolean pwdDialogShowing, verInfoChecked;
    /**
     * Set false after the user comes back from the app-settings screen (request 449); a further
     * storage denial then closes every activity instead of asking again, and resets the flag to
     * true.
     */
    private boolean storageRequestAllowed = true;
    /**
     * Static flag read by onStart and checkPermissionsOnStart; onStop and both monitor callbacks
     * set it to false.
     */
    public static boolean needsVerify;

    /**
     * Set true only after the signature check passes; while false, onCreateOptionsMenu inflates
     * the empty menu.
     */
    boolean appReady = false;

    private BleManager bleScanner;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Built once and reused each time the offline-timeout dialog is shown.
     */
    private AlertDialog.Builder alertBuilder;


    LocalDatabase database;


    /**
     * Request code for the location permission; the storage request uses 444, the app-settings
     * screen 449, QR results 1111, and the gesture and login screens 775, 776 and 777.
     */
    private static final int REQUEST_ACCESS_LOCATION_PERMISSION = 1;
    private static final int REQUEST_ENABLE_GPS = 901;

    private CommUtils commUtils;

    /**
     * Set when location permission is denied and consumed in onResumeFragments, where showing a
     * DialogFragment happens after the fragment state is restored.
     */
    private boolean showGpsDialogOnResume = false;
    private boolean permissionChecked = false;




    /**
     * Shows the PermissionHelper GPS dialog fragment under the tag "dialog"; only
     * onResumeFragments calls it.
     */
    private void showDialogFragment() {
        DialogFragment newFragment = PermissionHelper.GpsDialogFragment.newInstance(true);
        newFragment.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * The context passed in is used only the first time, when the dialog is built; later calls
     * reuse that dialog and only change the message.
     */
    private void showLoading(Context context, String message) {

        if(progressDialog == null) {
            progressDialog = new Dialog(context, R.style.progress_dialog);
            progressDialog.setContentView(R.layout.dialog);
        }

        MessageUtils.showLoadingDialog(context, progressDialog, message);

    }

    /**
     * First step of the permission chain, posted 100 ms later on the application's main handler:
     * storage permission, then location permission, then the GPS setting. Nothing happens while
     * needsVerify is true or when AppUtils already reports storage permission.
     */
    private void checkPermissionsOnStart() {
        ZimaApplication.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Below Android M permissions are granted at install time, so that path goes
                // straight to the location step.
                if(!needsVerify && !AppUtils.hasStoragePermission(MainActivity.this)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        boolean writePermission = ContextCompat.checkSelfPermission(MainActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;

                        if(!writePermission) {
                            MessageUtils.showContextToastResource(MainActivity.this, R.string.setting_no_write_auth);
                            // Reached when the user has already been sent to the app-settings
                            // screen once and still has not granted storage: the flag is reset and
                            // every activity on the ActivityStack is finished.
                            if(!storageRequestAllowed) {
                                storageRequestAllowed = true;
                                ActivityStack.finishAll();
                                return;
                            }

                            // The result comes back to handlePermissionResult under request code
                            // 444.
                            ActivityCompat.requestPermissions(
                                    MainActivity.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", },
                                    444);
                        } else {
                            requestLocationPermission();
                        }
                    } else {
                        requestLocationPermission();
                    }
                }
            }
        }, 100);

    }

    /**
     * Shows the password-change warning; pwdState 2 means the change is mandatory, which swaps in
     * a stronger message and makes both outcomes end the session. loginName is not used.
     */
    private void changePwdAndGoHome(String loginName, final int pwdState) {
        if (pwdDialogShowing) {
            return;
        }
        pwdDialogShowing = true;
        final String pwdChang = getString(R.string.pwd_chang_warning);
        String content = pwdChang;
        if (pwdState == 2) {
            content = getString(R.string.pwd_chang_must);
        }
        AppUtils.showConfirmDialog(this, getString(R.string.warning), content, getString(R.string.ok2), getString(R.string.cancel), new StateCallback() {

            @Override
            public void onPrimaryState() {
                // With state 2 this branch forces a logout through loginedOtherAndGoHome; with any
                // other state it only closes the warning.
                pwdDialogShowing = false;
                if (pwdState == 2) {
                    loginedOtherAndGoHome(MainActivity.this.getString(R.string.pwd_chang_quit));
                }
            }

            @Override
            public void onSecondaryState() {
                // Opens the password screen with the stored phone, if any, and the state; for
                // state 2 all user data is wiped and every activity finished before the new screen
                // starts.
                Intent intent = new Intent(MainActivity.this, ModifyUserPwdActivity.class);
                LoginUser loginUser = LocalDatabase.getInstance(MainActivity.this).getLoginUser();
                if(loginUser != null)
                    intent.putExtra("phone", loginUser.getPhone());
                intent.putExtra("pwdState", pwdState);
                if (pwdState == 2) {
                    CleanAllUserData();
                }
                pwdDialogShowing = false;
                startActivity(intent);
            }

        });
    }

    /**
     * Wipes the local database and the saved login settings, broadcasts the cancel-timers action,
     * and finishes every activity; unlike loginedOtherAndGoHome it does not open the login screen
     * itself.
     */
    private void CleanAllUserData() {
        LocalDatabase database = LocalDatabase.getInstance(this);
        database.clearAll();
        MainActivity.this.sendBroadcast(new Intent("www.quaroren.com.cancel_all_timers_broadcast "));
        // The token read back after clearAll has its upload flag set to 0 and is saved again
        // before the second clearing call.
        Token token = database.getToken();
        if (token != null) {
            token.setIsUpload(0);
            database.saveToken(token);
        }

        database.clearAllAndCancelTimers();
        // Resetting these preferences makes onStart treat the next launch as a first login and
        // drops the saved gesture.
        SharedPreferencesTools.setUserName("");
        SharedPreferencesTools.setOperatorPhone("");
        SharedPreferencesTools.setFirstLogin(true);
        SharedPreferencesTools.setGestureKey("");
        userSession.m_strOperatorPhone = "";
        ActivityStack.finishAll();
    }

    /**
     * Forced logout used when the server reports another login or a mandatory password change. The
     * database is cleared and timers cancelled at once, but the token reset, preference reset and
     * jump to the login screen wait until the user acknowledges the alert.
     */
    private void loginedOtherAndGoHome(String message) {
        final LocalDatabase database = LocalDatabase.getInstance(this);
        database.clearAll();
        MainActivity.this.sendBroadcast(new Intent("www.quaroren.com.cancel_all_timers_broadcast "));

        AppUtils.showAlertDialog(getString(R.string.warning), message, this, new ActionCallback3() {
            @Override
            public void onAction() {
                Token token = database.getToken();
                if (token != null) {
                    token.setIsUpload(0);
                    database.saveToken(token);
                }

                database.clearAllAndCancelTimers();
                SharedPreferencesTools.setUserName("");
                SharedPreferencesTools.setOperatorPhone("");
                SharedPreferencesTools.setFirstLogin(true);
                SharedPreferencesTools.setGestureKey("");
                userSession.m_strOperatorPhone = "";
                ActivityStack.finishAll();
                // The "login" extra is passed to UserLoginActivity along with the intent.
                Intent intent = new Intent(MainActivity.this, UserLoginActivity.class);
                intent.putExtra("login", "login");
                startActivity(intent);
            }
        });
    }

    /**
     * Handles both permission requests. For 444, a grant moves on to the location step; a denial
     * shows an alert whose action opens this app's system settings page (result code 449) and also
     * shows a toast. For the location code, a grant re-enters requestLocationPermission, which now
     * goes on to the GPS check, and a denial defers the GPS dialog fragment to onResumeFragments.
     */
    private void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == 444) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestLocationPermission();
            } else {
                AppUtils.showAlertDialog(
                        getString(R.string.warming),
                        getString(R.string.setting_no_write_auth), this, new ActionCallback3() {

                            @Override
                            public void onAction() {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivityForResult(intent, 449);
                            }

                        });
                MessageUtils.showContextToastResource(this ,R.string.setting_no_write_auth);
            }
        }

        switch (requestCode) {
            case REQUEST_ACCESS_LOCATION_PERMISSION:
                boolean isLocationGranted = PermissionHelper.isPermissionGranted(permissions, grantResults, android.Manifest.permission.ACCESS_FINE_LOCATION);
                if (isLocationGranted) {
                    requestLocationPermission();
                } else {
                    showGpsDialogOnResume = true;
                }
                break;
        }
    }

    /**
     * Asks for fine location through PermissionHelper when it is missing; otherwise it checks that
     * location services are on.
     */
    private void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.requestPermission(this, REQUEST_ACCESS_LOCATION_PERMISSION, android.Manifest.permission.ACCESS_FINE_LOCATION, true);
        } else {
            ensureGpsEnabled();
        }
    }


    /**
     * Looks up the stored BleKey for a MAC string and returns its key id, or null when no key is
     * stored for that MAC.
     */
    private String findKeyId(String macString) {
        BleKey bleKey = database.getBleKey(macString);

        if (bleKey != null) {
            return bleKey.getKeyId();
        }

        return null;
    }

    /**
     * The dialog appears only when AppUtils reports location disabled and, inside promptEnableGps,
     * the GPS provider itself is also off.
     */
    private void ensureGpsEnabled() {
        if(!AppUtils.isLocationEnabled(this)) {
            promptEnableGps();
        }
    }

    private void promptEnableGps() {
        final LocationManager manager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(this, R.string.ble_auth_location, Toast.LENGTH_SHORT).show();
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(R.string.gps_fail);
            // Opens the system location settings with REQUEST_ENABLE_GPS; onActivityResult then
            // shows a toast saying whether location is now on.
            alertDialog.setPositiveButton(this.getString(R.string.ok2), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, REQUEST_ENABLE_GPS);
                }
            });
            alertDialog.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling closes the dialog and shows the GPS-failure toast, without asking
                    // again.
                    dialog.dismiss();
                    MessageUtils.showContextToastResource(MainActivity.this, R.string.key_gps_fail);
                }
            });
            alertDialog.show();
        }
    }

    public void dismissLoading() {
        MessageUtils.dismissDialog(progressDialog);
    }

    /**
     * Only onPageSelected does work: all tabs go back to grey, then the selected index is stored
     * in the static currentTab and highlighted.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int index) {
            // 滑动界面时底部菜单显示不同状态
            resetTabStyles();
            currentTab = index;
            updateTabHighlight();
        }

    };

    /**
     * Binds the tab indexes 0 (lock), 1 (home) and 2 (key) to both each tab's layout and its
     * button, then adds the HomeFragment to the adapter. onCreate calls it after the adapter is
     * created and before setAdapter, which this order requires.
     */
    private void initTabs() {
        lockButton = (Button) findViewById(R.id.btn_tab_bottom_lock);
        keyButton = (Button) findViewById(R.id.btn_tab_bottom_key);
        homeButton = (Button) findViewById(R.id.btn_tab_bottom_home);
        lockTab =(LinearLayout) findViewById(R.id.id_tab_bottom_lock);
        keyTab =(LinearLayout) findViewById(R.id.id_tab_bottom_key);
        homeTab = (LinearLayout)findViewById(R.id.id_tab_bottom_home);
        //设置监听，为底部的三个按钮设置监听
        lockTab.setOnClickListener(new TabClickListener(0));
        homeTab.setOnClickListener(new TabClickListener(1));
        keyTab.setOnClickListener(new TabClickListener(2));
        lockButton.setOnClickListener(new TabClickListener(0));
        homeButton.setOnClickListener(new TabClickListener(1));
        keyButton.setOnClickListener(new TabClickListener(2));

        //Here to set up fragment
        mainFragment = new HomeFragment();
        adapter.addFragment(mainFragment);


    }


    /**
     * Gray 0xFF808080 and the normal icons for all three tabs; updateTabHighlight then colors only
     * the current one.
     */
    protected void resetTabStyles() {
        styleTab(lockButton, R.drawable.icon_foot_auth_normal, 0xFF808080);
        styleTab(homeButton, R.drawable.icon_foot_home_normal, 0xFF808080);
        styleTab(keyButton, R.drawable.icon_foot_operlog_normal, 0xFF808080);

    }

    /**
     * Places the icon above the button text (the top compound drawable) and sets the text color.
     */
    private void styleTab(Button tabButton, int icon, int colorValue) {
        tabButton.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
        tabButton.setTextColor(colorValue);
    }


    public Toolbar getToolbar() {
        return toolbar;
    }


    /**
     * Runs before any view gets the touch. While versionMatches is false, every event shows the
     * "app does not match cloud" toast and is swallowed. Otherwise, when slide-to-open is enabled,
     * an upward swipe of at least 4 × swipeDistance starts a BLE detection round; the event is
     * still passed on to super either way.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if(!versionMatches) {
            MessageUtils.showContextToastText(MainActivity.this, getString(R.string.app_not_match_cloud));
            return false;
        }
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if(SharedPreferencesTools.isSlideOpenLock()) {
                touchUpY = event.getY();
                // A long upward swipe starts a BLE detection round
                if ((touchDownY - touchUpY)  >= swipeDistance * 4) {
                    if(!pullRefreshActive) {

                        setPullRefreshActive(true);
                        showLoading(MainActivity.this, getString(R.string.toast_detecting_ble));
                        // The current scan is stopped before detection restarts; after 15 s the
                        // loading dialog is hidden and the guard cleared, whatever the detection
                        // produced.
                        bleScanner.stopScan();
                        AppUtils.startBleDetect(true, true);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoading();
                                setPullRefreshActive(false);
                            }
                        }, 15000);
                    }

                }
                }

                break;
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Orange 0xFFF08300 and the focus icon for the tab in currentTab; values outside 0 to 2
     * highlight nothing.
     */
    public void updateTabHighlight() {
        switch(currentTab) {
            case 0:
                styleTab(lockButton, R.drawable.icon_foot_auth_focus, 0xFFF08300);
                break;
            case 1:
                styleTab(homeButton, R.drawable.icon_foot_home_focus, 0xFFF08300);
                break;
            case 2:
                styleTab(keyButton, R.drawable.icon_foot_operlog_focus, 0xFFF08300);
                break;
        }

    }


    HomeFragment mainFragment;

    /**
     * Called by a newer MainActivity on the one AppManager still holds, so that the older instance
     * unregisters its receivers and finishes. If any step throws, the steps after it are skipped
     * and the exception is ignored.
     */
    void releaseAndExit() {
        try {
            mainFragment.unregisterDeviceReceiverFrom(this);
            unregisterReceiver(languageReceiver);
            languageReceiver = null;
            finish();
            System.gc();
        } catch (Exception ex) {
        }
    }

    /**
     * Shows the uploading dialog and broadcasts the key-service database action; the hide-dialog
     * broadcast later closes the dialog and stops the refresh spinner.
     */
    @Override
    public void onRefresh() {
        showLoading(this, getString(R.string.uploading));
        sendBroadcast(new Intent("www.quaroren.com.key_service_db"));
    }

    /**
     * A language index of 0 keeps the system context; any other index wraps it with the saved
     * locale. This runs before any view is inflated, and recreate() after a language broadcast
     * runs it again.
     */
    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(SharedPreferencesTools.getAppLangIndex() != 0
                ? LanguageUtils.createLocaleContext(context, SharedPreferencesTools.getLocale())
                : context);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // KeyService is started before the signature check, so it runs even when the check fails.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Intent intent = new Intent(MainActivity.this, com.quaroren.zima.service.KeyService.class);
        startService(intent);

        // Scales the swipe threshold with screen density through the platform touch slop.
        swipeDistance = ViewConfiguration.get(this).getScaledTouchSlop() * 3;
        toolbar=(Toolbar)findViewById(R.id.toolbar);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.logo);
        toolbar.setTitle("");
        toolbar.setTitleTextColor(Color.WHITE);
        // From Lollipop on, getDrawable takes a theme argument, passed as null here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setBackground(getResources().getDrawable(R.drawable.toolbarcolor,null));
        } else {
            toolbar.setBackground(getResources().getDrawable(R.drawable.toolbarcolor));
        }
        toolbar.setNavigationIcon(R.drawable.user);
        setSupportActionBar(toolbar);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);

        refreshLayout.setOnRefreshListener(this);


        refreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_light,
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);


        startupChecker = AppManager.getInstance();
        keyManager = DeviceManager.getInstance();
        ManagerHolder holder = ManagerHolder.getInstance();
        activityHolder = UpdateManager.getInstance();
        DeviceStateTexts stateTexts =DeviceStateTexts.getInstance();
        app =(ZimaApplication) getApplication();
        // Marks the application busy; a double-back exit in onKeyDown clears it.
        app.busy = true;

        DeviceStatus state = keyManager.state;
        database = LocalDatabase.getInstance(this);

        // On a failed signature check the pager and bottom tabs are hidden and the error text left
        // visible; onCreate returns before appReady, the managers, adapter, scanner or monitor are
        // set up, so onDestroy and onPause check for null where they touch them.
        if (!startupChecker.verifySignature(this)) {
            viewPager = (ViewPager) findViewById(R.id.id_viewpager);
            viewPager.setVisibility(View.GONE);

            findViewById(R.id.zima_main_tab_bottom).setVisibility(View.GONE);

            return;
        }

        appErrorText = (TextView) findViewById(R.id.textViewAppError);

        appErrorText.setVisibility(View.GONE);
        appReady = true;

        // Only one MainActivity is kept on AppManager: the previous one is released and this one
        // replaces it.
        if(startupChecker.mainActivity != null) {
            startupChecker.mainActivity.releaseAndExit();
        }
        startupChecker.mainActivity = this;


        // The first launch runs the full init; later launches only rerun the checks.
        if(!startupChecker.initialized) {
            startupChecker.init(this);

        }
        else {
            startupChecker.runChecks(this);
        }

        // Either a failed init or the checker's tampered flag ends the whole process.
        if(!startupChecker.initSucceeded) {
            System.exit(0);
            return;
        }
        if(startupChecker.tampered) {
            System.exit(0);
            return;
        }


            viewPager = (ViewPager) findViewById(R.id.id_viewpager);

            // Keeps up to three pages on each side of the current page alive.
            viewPager.setOffscreenPageLimit(3);
            adapter = new MainPagerAdapter(getSupportFragmentManager());
            initTabs();
            viewPager.setOnPageChangeListener(pageChangeListener);
            viewPager.setAdapter(adapter);
            // Restores the static tab selection; updateTabHighlight is called directly because the
            // page listener only fires when the page actually changes.
            viewPager.setCurrentItem(currentTab);
            updateTabHighlight();
            ActivityStack.addActivity(this);
            ZL.logMessage("ZimaMainActivity:onCreate", this.toString());
            bleScanner = BleManager.getInstance();
            syncTask = new BleConnectionMonitor(this);
            // onUnlocked runs a sequence of session checks: server version, local user and
            // profile, database readability, login age, then offline-authorization expiry. The
            // database-failure and login-age failures return early after sending the user to
            // login.
            syncTask.setCallback(new BleConnectionMonitor.SyncCallback() {
                @Override
                public void onUnlocked() {
                    VerInfo loadedVerInfo = AppUtils.loadVerInfo(MainActivity.this);
                    if(loadedVerInfo != null) {
                        // A mismatch sets versionMatches to false, which from then on blocks all
                        // touches in dispatchTouchEvent.
                        if(! AppUtils.checkVersionMatch(MainActivity.this, loadedVerInfo, false))
                            setVersionMatch(false);
                    }
                    LoginUser loginedUser = database.getLoginUser();
                    boolean offlineAuthOk = false;
                    // An exception while reading the user picture is treated as a damaged
                    // database: the database is closed and a dialog offers a full reset followed
                    // by the login screen. The callback returns whichever button is chosen.
                    try {
                        offlineAuthOk = database.hasUserPic();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        database.close();

                        final String warning = getString(R.string.warning);
                        final String dbError = getString(R.string.task_detail_rar_fail);
                        AppUtils.showConfirmDialog(warning,
                                dbError, MainActivity.this, false, new ConfirmCallback() {
                                    @Override
                                    public void onConfirm() {
                                        database.clearAllAndCancelTimers();
                                        KeyService.loginPassword ="";
                                        SharedPreferencesTools.setKeyLogTime(0);
                                        SharedPreferencesTools.setUserName("");
                                        SharedPreferencesTools.setFirstLogin(true);
                                        SharedPreferencesTools.setGestureKey("");
                                        SharedPreferencesTools.setOperatorPhone("");
                                        userSession.m_strOperatorPhone = "";
                                        Intent intentEditGesture = new Intent(MainActivity.this, UserLoginActivity.class);
                                        startActivity(intentEditGesture);
                                        ActivityStack.finishAll();
                                    }

                                    @Override
                                    public void onCancel() {

                                    }

                                });
                        return;
                    }



                    // With no stored user, or an incomplete profile and no offline picture, the
                    // session is wiped and the login screen opened. This branch does not return,
                    // so the checks below still run.
                    if(loginedUser == null || (!offlineAuthOk && AppUtils.isProfileIncomplete(database))) {
                        if(!offlineAuthOk && AppUtils.isProfileIncomplete(database)) {
                            MessageUtils.showContextToastText(MainActivity.this, getString(R.string.login_input_user_info_first));
                        }
                        database.clearAllAndCancelTimers();
                        KeyService.loginPassword = "";
                        SharedPreferencesTools.setKeyLogTime(0);
                        SharedPreferencesTools.setUserName("");
                        SharedPreferencesTools.setFirstLogin(true);
                        SharedPreferencesTools.setGestureKey("");
                        SharedPreferencesTools.setOperatorPhone("");
                        userSession.m_strOperatorPhone = "";
                        Intent intent = new Intent(MainActivity.this, UserLoginActivity.class);
                        startActivity(intent);
                        ActivityStack.finishAll();
                    }

                    Timestamp logonTime = null;

                    try {
                        if(loginedUser != null)
                            logonTime = loginedUser.getTime();
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }

                    if(logonTime != null) {
                        // 3600000 × 24 × 10 = 864,000,000 ms, ten days; it fits in an int, so
                        // there is no overflow before the subtraction. User type 4 gets the same
                        // ten days.
                        long timeLimi =  StringUtils2.getAdjustedTimeMillis() -  3600000 * 24 * 10;

                        if(SharedPreferencesTools.getUserType() == 4) {
                            timeLimi = StringUtils2.getAdjustedTimeMillis() -  3600000 * 24 * 10;
                        }

                        // A login exactly ten days old counts as expired: for example, a login
                        // eleven days ago gives a time below the limit and the session is wiped.
                        if(timeLimi >= logonTime.getTime()) {
                            database.clearAllAndCancelTimers();
                            KeyService.loginPassword = "";
                            SharedPreferencesTools.setKeyLogTime(0);
                            SharedPreferencesTools.setUserName("");
                            SharedPreferencesTools.setFirstLogin(true);
                            SharedPreferencesTools.setGestureKey("");
                            SharedPreferencesTools.setOperatorPhone("");
                            userSession.m_strOperatorPhone = "";

                            Intent intent = new Intent(MainActivity.this, UserLoginActivity.class);
                            startActivity(intent);
                            ActivityStack.finishAll();
                            return;
                        }
                    }

                    needsVerify = false;

                    // When offline authorization has expired, the lock authorizations, work
                    // sheets, task notifications and shell lock and key tables are cleared, then a
                    // dialog offers a new download.
                    if(AppUtils.isTimeExpired(database)) {
                        database.clearLockAuth();
                        database.clearWorkSheel();
                        database.clearTaskNotification();
                        database.clearShellLockNKey();

                            if(alertBuilder == null)
                                alertBuilder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogTheme);

                            alertBuilder.setCancelable(true);
                            alertBuilder.setTitle(R.string.warning);
                            alertBuilder.setMessage(R.string.offline_time_out);
                            alertBuilder.setPositiveButton(R.string.ok2, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The download broadcast goes out before the network and user
                                    // checks, which only choose the toast shown: login error when
                                    // the user or password is missing, "downloading" when online,
                                    // "check network" when offline.
                                    MainActivity.this.sendBroadcast(new Intent("www.quaroren.com.download_shell_auth_broadcast"));
                                    if (AppUtils.isNetworkAvailable()) {
                                        LoginUser user = database.getLoginUser();
                                        if(user == null)  {
                                            try {
                                                MessageUtils.showToastText(0, getString(R.string.login_errorrr));
                                                return;
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }

                                        try {
                                            if(user != null && user.getPas().isEmpty()) {
                                                MessageUtils.showToastText(0, getString(R.string.login_errorrr));
                                                return;
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                        MessageUtils.showToastText(0, getString(R.string.down_this_time));
                                    } else {
                                        MessageUtils.showToastText(0, getString(R.string.check_network));
                                    }
                                }
                            });
                            alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                            alertBuilder.show();


                    }

                }

                // Runs when the monitor reports the locked state and only clears the verify flag.
                @Override
                public void onLocked() {
                    needsVerify = false;
                }
            });
        // When a key MAC is saved and maps to a stored key id, CommUtils fills a 32-byte buffer
        // from that id and initializes itself with it; nothing is set up when either value is
        // empty.
        commUtils = CommUtils.getInstance();
        String keyMac = SharedPreferencesTools.getKeyMac();
        if(!keyMac.isEmpty()) {
            String keyId = findKeyId(keyMac);
            if(!StringUtils2.isEmpty(keyId)) {
                byte[] bKey = new byte[32];
                commUtils.getBKey(keyId, bKey);
                commUtils.initBKey(bKey);
            }

        }


    }

    /**
     * Clearing the flag also zeroes the touch positions, so an old press cannot combine with a
     * later release.
     */
    public void setPullRefreshActive(boolean active) {
        pullRefreshActive = active;
        if(!active) {
            touchUpY = 0;
            touchDownY = 0;
        }
    }

    /**
     * Inflates the menu for the current tab (0 auth, 1 main, 2 operation log), or the empty menu
     * when the signature check failed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if(appReady) {
            if(currentTab==1){
                getMenuInflater().inflate(R.menu.main, menu);
            }
            if(currentTab==0){
                getMenuInflater().inflate(R.menu.auth, menu);
            }
            if(currentTab==2){
                getMenuInflater().inflate(R.menu.operlog, menu);
            }
        }
        else {
            getMenuInflater().inflate(R.menu.empty, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Only the settings item is handled here; every item still reaches super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent intentOpenSettings = new Intent(this, SettingActivity.class);
            startActivity(intentOpenSettings);
        }

        return super .onOptionsItemSelected(item);
    }

    /**
     * Dispatches results by request code; each branch returns so that only one runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the app-settings screen: storage is asked once more, and a further denial now
        // closes all activities.
        if (requestCode == 449) {
            storageRequestAllowed = false;
            checkPermissionsOnStart();
            return;
        }

        if (requestCode == REQUEST_ENABLE_GPS) {
            MessageUtils.showContextToastResource(this, AppUtils.isLocationEnabled(this) ? R.string.key_gps_ok : R.string.key_gps_fail);
            return;
        }

        // QR scan result read from the codedContent extra. In URL mode everything after the first
        // "id=" is kept, so "...?id=AB12" becomes "AB12". In plain mode all non-alphanumerics are
        // removed, so "AB-12 34" becomes "AB1234", and results longer than 20 characters are
        // rejected. Both modes can apply, one after the other.
        if (requestCode == 1111) {
            if (resultCode == RESULT_OK && data != null) {
                String qrCode = data.getStringExtra("codedContent");
                if (StringUtils2.isEmpty(qrCode)) {
                    MessageUtils.showContextToastResource(this, R.string.hint_qrcode_data_error);
                    return;
                }
                if (AppUtils.isUrlQrCode(database)) {
                    int idIndex = qrCode.indexOf("id=");
                    if (idIndex >= 0) {
                        idIndex += 3;
                        qrCode = qrCode.substring(idIndex, qrCode.length());
                    }
                }
                if (AppUtils.isPlainQrCode(database)) {
                    qrCode = qrCode.replaceAll("[^a-zA-Z0-9]", "");
                    if (qrCode.length() > 20) {
                        MessageUtils.showContextToastResource(this, R.string.hint_qrcode_data_error);
                        return;
                    }
                }
                Intent worksheetIntent = new Intent(this, TelworksheelActivity.class);
                worksheetIntent.putExtra("qrcode", qrCode);
                startActivity(worksheetIntent);
            }
            return;
        }

        // Returning from the login or gesture screens
        if (requestCode == 775 || requestCode == 776 || requestCode == 777) {
            if (AppUtils.isNetworkAvailable() && !AppUtils.isLoggedOut(database)) {
                checkPermissionsOnStart();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Mirrors onCreate and onResume: removes this instance from the stack, unregisters the monitor
     * and language receiver, and stops BLE detection and scanning.
     */
    @Override
    protected void onDestroy() {
        ZL.logMessage("ZimaMainActivity:onDestroy", this.toString());
        super.onDestroy();
        ActivityStack.removeActivity(this);
        if (syncTask != null) {
            syncTask.unregister();
        }
        if (languageReceiver != null) {
            unregisterReceiver(languageReceiver);
            languageReceiver = null;
        }
        AppUtils.startBleDetect(false, false);
        if (bleScanner != null) {
            bleScanner.stopScan();
        }
    }

    /**
     * Back is always consumed. The first press, or one more than 2.5 s after the previous press,
     * only shows a toast; a press at, say, 2000 ms after the last one exits, releasing the
     * session, clearing the busy flag, resetting currentTab to 1 and finishing every activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The unlock retry counter is reset on every back press, whether or not the app exits.
            KeyService.retryCount = 0;
            // A second back press within 2.5 seconds exits the app
            if (StringUtils2.getAdjustedTimeMillis() - lastBackTime > 2500) {
                lastBackTime = StringUtils2.getAdjustedTimeMillis();
                MessageUtils.showToastResource(0, R.string.ui_app_exit);
            } else {
                userSession.release();
                app.busy = false;
                currentTab = 1;
                userSession.active = false;
                ActivityStack.finishAll();
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Calls the hidden setOptionalIconsVisible of the AppCompat menu by reflection so overflow
     * items show their icons; any failure just leaves the icons hidden.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Show icons in the overflow menu
        if (featureId == Window.FEATURE_ACTION_BAR && menu != null && menu instanceof MenuBuilder) {
            try {
                Method method = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
                method.setAccessible(true);
                method.invoke(menu, Boolean.TRUE);
            } catch (Exception ex) {
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * Undoes onResume's registrations of the fragment's device receiver and the action receiver;
     * the language receiver stays registered until onDestroy or releaseAndExit.
     */
    @Override
    protected void onPause() {
        if(mainFragment != null) {
            mainFragment.unregisterDeviceReceiverFrom(this);
        }
        ZL.logMessage("ZimaMainActivity:onPause", this.toString());
        unregisterReceiver(actionReceiver);
        super.onPause();
    }


    /**
     * Returning true makes the menu show on every preparation.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        return true;
    }




    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        handlePermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Only setVersionMatch(false) is ever called, so once a mismatch is seen touches stay blocked
     * for the life of this instance.
     */
    private boolean versionMatches = true;
    private void setVersionMatch(boolean matches) {
        versionMatches = matches;
    }

    private ActionReceiver languageReceiver;

    /**
     * Retries the version check with its third argument set to true until it reports a match,
     * registers the receivers, points UpdateManager at this activity, and cancels every
     * notification the app has posted.
     */
    @Override
    protected void onResume() {
        ZL.logMessage("ZimaMainActivity:onResume", this.toString());
        super.onResume();
        if(verInfo != null && !verInfoChecked) {
            if(AppUtils.checkVersionMatch(this, verInfo, true)) {
                verInfoChecked = true;
            }
        }

        if(mainFragment != null) {
            mainFragment.registerDeviceReceiver(this);
        }

        activityHolder.context = this;


        // Registered only once per instance; RECEIVER_NOT_EXPORTED keeps other apps from sending
        // to it.
        if(languageReceiver == null) {
            languageReceiver = new ActionReceiver();
            IntentFilter languageFilter = new IntentFilter();
            languageFilter.addAction("com.quaroren.zimaemnew.broadcast.language");
            registerReceiver(languageReceiver, languageFilter, Context.RECEIVER_NOT_EXPORTED);

        }
        // A new receiver is made on each resume because onPause unregisters the previous one.
        actionReceiver = new ActionReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("www.quaroren.com.mainactivity_show_dialog");
        intentFilter.addAction("www.quaroren.com.mainactivity_hide_dialog");
        intentFilter.addAction("www.quaroren.com.unlock_fail");
        intentFilter.addAction("www.quaroren.com.mainactivity_key_err_dialog");
        intentFilter.addAction("www.quaroren.com.keyserver_show_error_dialog");
        intentFilter.addAction("www.quaroren.com.unlock_retry");
        intentFilter.addAction("www.quaroren.com.send_key_bind_fail");
        intentFilter.addAction("www.quaroren.com.send_key_project_fail");
        intentFilter.addAction("www.quaroren.com.show_get_new_app ");
        intentFilter.addAction("www.quaroren.com.logined_other");
        intentFilter.addAction("com.quaroren.zimaemnew.broadcast.language");
        intentFilter.addAction("www.quaroren.com.logined_change_pwd");
        intentFilter.addAction("www.quaroren.com.lock_opened_next");

        registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();

    }

    /**
     * Runs after the fragments are resumed, so the deferred GPS dialog fragment can be shown here;
     * the phone-state check repeats on each resume until AppUtils reports true.
     */
    @Override
    protected  void onResumeFragments() {
        super.onResumeFragments();
        if(showGpsDialogOnResume) {
            showDialogFragment();
            showGpsDialogOnResume = false;
        }
        if(!permissionChecked && AppUtils.checkPhoneStatePermission(this, 45467)) {
            permissionChecked = true;
        }
    }

    /**
     * Chooses the start flow before super.onStart: a first login opens the login screen (777)
     * unless it is already active; when verification is pending or gestures are off, the
     * permission chain runs if online and logged in; otherwise the gesture screens decide.
     */
    @Override
    protected void onStart() {
        ZL.logMessage("ZimaMainActivity:onStart", this.toString());
        if (SharedPreferencesTools.isFirstLogin()) {
            Intent loginIntent = new Intent(this, UserLoginActivity.class);
            if (!UserLoginActivity.isActive) {
                startActivityForResult(loginIntent, 777);
            }
        } else if (needsVerify || !SharedPreferencesTools.isShowGesture()) {
            if (AppUtils.isNetworkAvailable() && !AppUtils.isLoggedOut(database)) {
                checkPermissionsOnStart();
            }
        } else {
            String gestureKey = SharedPreferencesTools.getGestureKey();
            if (gestureKey != null && !gestureKey.equals("")) {
                // When a gesture is saved but hasPwd is still false, that first start only sets
                // the flag and skips verification; later starts open GestureVerifyActivity (775).
                if (!SharedPreferencesTools.hasPwd()) {
                    SharedPreferencesTools.setHasPwd(true);
                } else {
                    Intent verifyIntent = new Intent(this, GestureVerifyActivity.class);
                    startActivityForResult(verifyIntent, 775);
                }
            } else {
                // With no saved gesture the user is sent to create one (776).
                Intent editIntent = new Intent(this, GestureEditActivity.class);
                startActivityForResult(editIntent, 776);
            }
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        ZL.logMessage("ZimaMainActivity:onStop", this.toString());
        // Cleared whenever the screen leaves view.
        needsVerify = false;
        super.onStop();
    }


    /**
     * Turns broadcasts from the services into UI actions; each case reads its message from the
     * intent extras.
     */
    private class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            switch (intent.getAction()) {
                case "www.quaroren.com.mainactivity_show_dialog":
                    String msg = intent.getExtras().getString("msg");
                    try {
                        showLoading(MainActivity.this, msg);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case "www.quaroren.com.mainactivity_hide_dialog":
                    MainActivity.this.dismissLoading();
                    // Also stops the pull-to-refresh spinner that onRefresh left running.
                    if(refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                    break;
                case "www.quaroren.com.mainactivity_key_err_dialog": {
                    msg = intent.getExtras().getString("msg");
                    if (msg != null) {
                        try {
                            MessageUtils.showInfoDialog(3, msg, MainActivity.this);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    break;
                }

                case "www.quaroren.com.keyserver_show_error_dialog":
                    msg = intent.getExtras().getString("msg");
                    if (msg != null) {
                        try {
                            MessageUtils.showInfoDialog(3, msg, MainActivity.this);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    break;
                case "www.quaroren.com.unlock_fail":
                    msg = intent.getExtras().getString("msg");

                    // Falls back to the generic open-failure text when no message was sent.
                    if (msg == null) {
                        msg = getString(R.string.hone_lock_open_fails);
                    }

                    final String title = getString(R.string.info_open_err);

                    AppUtils.showConfirmDialog(title, msg, MainActivity.this, false, new ConfirmCallback() {

                        @Override
                        public void onConfirm() {
                        }

                        @Override
                        public void onCancel() {
                        }
                    });

                    break;



                case "www.quaroren.com.send_key_bind_fail":
                    // The key id comes from the connected device name and is shown in parentheses,
                    // or as empty parentheses when no device is connected.
                    String ble_uid = "";
                    if (keyManager.wiredDevice != null) {
                        String keyid = keyManager.wiredDevice.deviceName;
                        if (keyid != null) {
                            ble_uid = keyid;
                        }
                    }
                    MessageUtils.showConfirmDialog(context, 0, context.getString(R.string.ble_noauth_key), context.getString(R.string.ble_key_id) + "("
                            + ble_uid + ")" + context.getString(R.string.ble_ask), null, null);
                    break;

                case "www.quaroren.com.send_key_project_fail":
                    // Unlike the bind case, this dialog is only shown when a device is connected;
                    // spaces are removed from its project id.
                    ble_uid = "";
                    String ble_pro_uid = "";
                    if (keyManager.wiredDevice != null) {
                        String keyid = keyManager.wiredDevice.deviceName;
                        if (keyid != null) {
                            ble_uid = keyid;
                        }
                        String projectId = keyManager.wiredDevice.payloadText;
                        if (projectId != null) {
                            ble_pro_uid = projectId;
                        }
                        ble_pro_uid = ble_pro_uid.replace(" ", "");
                        MessageUtils.showConfirmDialog(context, 0, context.getString(R.string.ble_noauth_key), context.getString(R.string.ble_key_id) + ble_uid + ","
                                + context.getString(R.string.ble_key_project_id) + ble_pro_uid + ","
                                + context.getString(R.string.ble_ask), null, null);
                    }
                    break;

                // Up to a retry count of 3 a retry dialog is shown, whose retry button shows the
                // connecting loader and queries the BLE state again. Above 3, the loader is
                // hidden, a toast is shown and the counter reset. Cancel also resets it.
                case "www.quaroren.com.unlock_retry":
                    AlertDialog.Builder alertDialogNew = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialogTheme);
                    alertDialogNew.setCancelable(true);
                    alertDialogNew.setTitle(R.string.info_open_err);
                    alertDialogNew.setMessage(MainActivity.this.getString(R.string.retry1));
                    alertDialogNew.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            try {
                                MainActivity.this.showLoading(context, MainActivity.this.getString(R.string.instruc_title_linking));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            keyManager.getBleState();
                        }
                    });
                    alertDialogNew.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            MainActivity.this.dismissLoading();
                            KeyService.retryCount = 0;
                        }
                    });
                    if (KeyService.retryCount <= 3) {
                        alertDialogNew.show();
                    } else {
                        MainActivity.this.dismissLoading();
                        MessageUtils.showToastText(3,
                                getString(R.string.retry1));
                        KeyService.retryCount = 0;

                    }
                    break;

                case "www.quaroren.com.show_get_new_app ":
                    // The loaded info is kept for the onResume re-check, and a mismatch blocks
                    // touches at once.
                    verInfo = AppUtils.loadVerInfo(MainActivity.this);
                    if(! AppUtils.checkVersionMatch(MainActivity.this, verInfo, false))
                    setVersionMatch(false);
                    break;

                case "com.quaroren.zimaemnew.broadcast.language":
                    // Rebuilds the activity, so attachBaseContext applies the newly saved locale.
                    recreate();
                    break;

                // Forces a logout only for a non-empty message; a null or empty message is
                // ignored.
                case "www.quaroren.com.logined_other":
                    msg = intent.getExtras().getString("msg");

                    if (msg != null) {
                        try {
                            if (!msg.isEmpty()) {
                                loginedOtherAndGoHome(msg);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    break;
                case "www.quaroren.com.logined_change_pwd":
                    // The state defaults to 0, which changePwdAndGoHome treats as an optional
                    // change.
                    String loginName = intent.getExtras().getString("msg", "");
                    final int pwdState = intent.getExtras().getInt("state", 0);

                    changePwdAndGoHome(loginName, pwdState);

                    break;

                // Opens the preventive-task screen for the given sheet uid with trouble set to
                // false; nothing happens when the uid is missing.
                case "www.quaroren.com.lock_opened_next":
                    String sheetUid = intent.getExtras().getString("sheelUid");
                    if (sheetUid != null) {

                        Intent toPreventiveTaskIntent = new Intent(MainActivity.this, PreventiveActivity.class);
                        toPreventiveTaskIntent.putExtra("uid", sheetUid);
                        toPreventiveTaskIntent.putExtra("trouble", false);
                        startActivity(toPreventiveTaskIntent);
                    }

                    break;

                default:
                    break;
            }
        }
    }
}
