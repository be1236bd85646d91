/*
 * Builds the home panel that shows the stored key, the lock state and battery levels, and lets the
 * user unlock, open the key screen, open the map or go to login. createView, which runs inside the
 * BaseHolder constructor, inflates the layout, starts and binds KeyService, and registers
 * LockReceiver. From then on, broadcasts from elsewhere change the icon and texts, and the service
 * binder arrives later through KeyServiceConnection. Any unlock goes through that binder, so it is
 * skipped until the binding is in place. unregister() must be called when the panel is dropped, to
 * undo both the receiver registration and the service binding.
 */
package com.quaroren.zima.atool;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.quaroren.zima.KeyActivity;
import com.quaroren.zima.LoginedUserActivity;
import com.quaroren.zima.MainActivity;
import com.quaroren.zima.UserLoginActivity;
import com.quaroren.zima.ble.AppSettings;
import com.quaroren.zima.data.entity.LoginUser;
import com.quaroren.zima.LocalDatabase;
import com.quaroren.zima.maps.googlemaps.GoogleMapsActivity;
import com.quaroren.zima.service.KeyBinder;
import com.quaroren.zima.service.KeyService;
import com.quaroren.zima.tools.SharedPreferencesTools;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zimaemnew.R;

/**
 * Declared with a raw BaseHolder, so bindData receives a plain Object, and this class ignores it.
 */
public class HomeLockHolder extends BaseHolder implements View.OnClickListener {
    private LockReceiver lockReceiver;
    /**
     * Supplies the stored login user and the session check that decides whether unlocking needs
     * the confirmation dialog.
     */
    private LocalDatabase userSession;
    /**
     * Stays null until onServiceConnected runs and again after a disconnect, so every use checks
     * it first.
     */
    private KeyBinder keyBinder;
    private Intent serviceIntent;

    private ImageView lockIcon, keyIcon;
    TextView lockText, keyText, batteryText, batteryKeyText;
    ImageButton locationButton;
    /**
     * Holds the dialog currently shown, so the OK and Cancel listeners can dismiss it.
     */
    Dialog dialog;
    MainActivity mainActivity;
    private KeyServiceConnection keyConnection;

    /**
     * createView has already run inside super(context) before the next line, so fields it assigned
     * are set by then; giving those fields initializers would overwrite them after createView.
     */
    public HomeLockHolder(Context context) {
        super(context);
        AppSettings.getInstance();
    }

    private void showUnlockDialog() {
        // Inflates with the activity rather than the stored context, so the dialog picks up the
        // activity's theme.
        View v = LayoutInflater.from(mainActivity).inflate(R.layout.dialog_unlock_confirm, null);
        final Button ok = (Button) v.findViewById(R.id.ok);
        final Button cancel = (Button) v.findViewById(R.id.cancel);
        final CheckBox confirm = (CheckBox) v.findViewById(R.id.checkConfirm);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlocking goes ahead only when the confirmation box is ticked; otherwise a toast
                // asks for it and the dialog stays open.
                if (!confirm.isChecked()) {
                    MessageUtils.showToastText(0, "Please check the box to confirm then click OK");
                } else {
                    dialog.dismiss();
                    if (keyBinder != null) {
                        keyBinder.unlock();
                    }
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(mainActivity);
        builder.setView(v);
        // show() must come before the window is resized, because the dialog's window attributes
        // are only applied once it is showing.
        dialog = builder.show();
        DisplayMetrics dm = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Sizes the dialog from the screen: for a 1080 by 1920 display this gives a width of 1026
        // pixels and a height of 1920 * 71 / 100 = 1363 pixels.
        params.width = (int) (dm.widthPixels * 0.95);
        params.height = (dm.heightPixels * 71 / 100);
        dialog.getWindow().setAttributes(params);
    }

    @Override
    protected View createView(Context context) {
        // The context must be a MainActivity, or this cast throws, and with it the holder's
        // constructor.
        mainActivity = (MainActivity) context;
        Toolbar toolbar = mainActivity.getToolbar();
        if (toolbar != null) {
            // The toolbar's navigation button shares this class's onClick; its id matches none of
            // the listed cases, so it takes the default branch to the login or user screen.
            toolbar.setNavigationOnClickListener(this);
        }
        View view = View.inflate(context, R.layout.home_lock, null);
        userSession = LocalDatabase.getInstance(context);
        locationButton = view.findViewById(R.id.location);
        lockIcon = (ImageView) view.findViewById(R.id.home_lock_lock);
        keyIcon = (ImageView) view.findViewById(R.id.home_lock_key);
        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.home_lock_rl);
        lockText = view.findViewById(R.id.home_lock_text);
        lockIcon.setBackgroundResource(R.drawable.home_lock);
        keyText = view.findViewById(R.id.home_lock_key_text);
        batteryText = view.findViewById(R.id.textViewBattery);
        batteryText.setVisibility(View.INVISIBLE);
        batteryKeyText = view.findViewById(R.id.textViewBatteryKey);
        batteryKeyText.setVisibility(View.INVISIBLE);
        locationButton.setOnClickListener(this);

        String km = SharedPreferencesTools.getKeyMac();
        // A stored key MAC address means a key has been added, so its name is shown; otherwise
        // both labels prompt the user to add one.
        if (!km.isEmpty()) {
            String kn = SharedPreferencesTools.getKeyName();
            keyText.setText(kn);
            lockText.setText(R.string.injectkey);
        } else {
            keyText.setText(R.string.addkey);
            lockText.setText(R.string.addkey);
        }
        lockIcon.setOnClickListener(this);
        keyIcon.setOnClickListener(this);

        serviceIntent = new Intent(context, KeyService.class);
        // The service is started as well as bound, so it keeps running after unregister() unbinds
        // it.
        context.startService(serviceIntent);
        keyConnection = new KeyServiceConnection();
        context.bindService(serviceIntent, keyConnection, Context.BIND_AUTO_CREATE);

        lockReceiver = new LockReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("www.quaroren.com.home_lock_user");
        filter.addAction("www.quaroren.com.home_lock_key");
        filter.addAction("www.quaroren.com.lock_getlockname");
        filter.addAction("www.quaroren.com.lock_opened");
        filter.addAction("www.quaroren.com.lock_failure");
        filter.addAction("www.quaroren.com.mainactivity_show_dialog");
        filter.addAction("www.quaroren.com.mainactivity_hide_dialog");
        filter.addAction("www.quaroren.com.lock_closed");
        // The receiver stays registered until unregister() is called.
        context.registerReceiver(lockReceiver, filter);

        return view;
    }

    @Override
    protected void bindData(Object data) {
        String km = SharedPreferencesTools.getKeyMac();

        // Re-reads the stored key on each bind; when a MAC is present but the name is empty, the
        // key label falls back to the add-key prompt.
        if (km.isEmpty()) {
            lockText.setText(R.string.addkey);
            lockIcon.setBackgroundResource(R.drawable.home_lock);
        } else {
            keyText.setText(SharedPreferencesTools.getKeyName());
            String kn = SharedPreferencesTools.getKeyName();
            if (kn.isEmpty()) {
                keyText.setText(R.string.addkey);
            }
        }

    }

    public void unregister() {
        context.unregisterReceiver(lockReceiver);
        context.unbindService(keyConnection);
    }


    /**
     * With isAuth false, both labels are hidden. With isAble true, the lock battery label shows
     * the value. Otherwise the key battery label shows it, unless the value is 0; for example
     * (true, false, 40) shows "40%" on the key label only.
     */
    public void updateBattery(boolean isAuth, boolean isAble, int percent) {
        if (isAuth) {
            if (isAble) {
                batteryText.setText(percent + "%");
                batteryText.setVisibility(View.VISIBLE);
                batteryKeyText.setVisibility(View.INVISIBLE);
            } else {
                batteryText.setVisibility(View.INVISIBLE);
                if (percent == 0) {
                    batteryKeyText.setVisibility(View.INVISIBLE);
                } else {
                    batteryKeyText.setText(percent + "%");
                    batteryKeyText.setVisibility(View.VISIBLE);
                }
            }
        } else {
            batteryText.setVisibility(View.INVISIBLE);
            batteryKeyText.setVisibility(View.INVISIBLE);
        }
    }

    private class LockReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {
                case "www.quaroren.com.home_lock_key":
                    // Ignores the key-changed broadcast when no key MAC is stored, leaving the
                    // labels as they are.
                    if (SharedPreferencesTools.getKeyMac().isEmpty()) {
                        return;
                    }
                    keyText.setText(SharedPreferencesTools.getKeyName());
                    lockText.setText(R.string.injectkey);
                    break;
                case "www.quaroren.com.home_lock_user":
                    break;
                case "www.quaroren.com.mainactivity_show_dialog":
                    break;
                case "www.quaroren.com.mainactivity_hide_dialog":
                    break;
                case "www.quaroren.com.lock_getlockname":
                    showLockName();
                    break;
                case "www.quaroren.com.lock_opened":
                    // Swaps to the unlocked icon and, if the service has a device name, shows it
                    // in the lock label.
                    lockIcon.setBackgroundResource(R.drawable.home_unlock);
                    showLockName();
                    break;
                case "www.quaroren.com.lock_closed":
                    lockIcon.setBackgroundResource(R.drawable.home_lock);
                    break;
                case "www.quaroren.com.lock_failure":
                    lockIcon.setBackgroundResource(R.drawable.home_lock);
                    lockText.setText(R.string.injectkey);
                    break;
            }
        }

        private void showLockName() {
            // Reads the static name kept by KeyService; an empty name leaves the current text in
            // place.
            if (!KeyService.deviceDisplayName.isEmpty()) {
                lockText.setText(KeyService.deviceDisplayName);
            }
        }


    }

    @Override
    public void onClick(View v) {

        Intent intent;
        switch (v.getId()) {
            case R.id.home_lock_lock:
                // Each tap first resets the icon to locked and the label to the key state, before
                // any unlock attempt.
                lockIcon.setBackgroundResource(R.drawable.home_lock);
                String km = SharedPreferencesTools.getKeyMac();

                if (km.isEmpty()) {

                    lockText.setText(R.string.addkey);
                } else {

                    lockText.setText(R.string.injectkey);
                }
                // With a valid session the user must confirm in the dialog; with an invalid one
                // the unlock is sent straight through the binder, if it is bound.
                if (!AppUtils.isSessionInvalid(userSession)) {
                    showUnlockDialog();
                } else if (keyBinder != null) {
                    keyBinder.unlock();
                }
                // Returns here so the startActivity call at the end is not reached without an
                // intent.
                return;
            case R.id.home_lock_key:
                intent = new Intent(context, KeyActivity.class);
                break;
            case R.id.location:
                if (AppUtils.isGoogleServices()) {
                    intent = new Intent(context, GoogleMapsActivity.class);
                } else {
                    intent = new Intent(context, GoogleMapsActivity.class);
                }
                break;
            default:
                boolean isFirstLogin = SharedPreferencesTools.isFirstLogin();
                LoginUser loginUser = userSession.getLoginUser();
                // A first login or a missing stored user leads to the login screen, with the
                // "login" extra; otherwise the logged-in user screen opens.
                if (isFirstLogin || loginUser == null) {
                    intent = new Intent(context, UserLoginActivity.class);
                    intent.putExtra("login", "login");
                } else {
                    intent = new Intent(context, LoginedUserActivity.class);
                }
        }
        context.startActivity(intent);
    }


    private class KeyServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to KeyBinder, so the service's onBind must return that type.
            keyBinder = (KeyBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            keyBinder = null;
        }
    }
}
