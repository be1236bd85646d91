package com.quaroren.zima.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Watches the screen lock state: once a callback is set, the user unlocking the device calls
 * onUnlocked() and the screen turning off calls onLocked(), until unregister().
 */
public class BleConnectionMonitor {

    public interface SyncCallback {
        void onUnlocked();

        void onLocked();
    }

    private final Context context;
    private SyncCallback callback;
    private boolean registered = false;

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SyncCallback cb = callback;
            if (cb == null) {
                return;
            }
            String action = intent.getAction();
            if (Intent.ACTION_USER_PRESENT.equals(action)) {
                cb.onUnlocked();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                cb.onLocked();
            }
        }
    };

    public BleConnectionMonitor(Context context) {
        this.context = context;
    }

    public void setCallback(SyncCallback callback) {
        this.callback = callback;
        if (!registered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            context.registerReceiver(screenReceiver, filter);
            registered = true;
        }
    }

    public void unregister() {
        if (registered) {
            context.unregisterReceiver(screenReceiver);
            registered = false;
        }
        callback = null;
    }
}
