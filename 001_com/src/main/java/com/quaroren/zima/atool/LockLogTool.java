/*
 * Shows a three-cell grid of lock-log actions and turns a tap into an app broadcast once a device
 * has been reported. A private receiver listens for "device_ble_connected" and
 * "device_ble_disconnected", flips the shared connected flag and asks the adapter to redraw. The
 * adapter greys out and disables cells while the flag is true. createView must run before any tap
 * or broadcast, since it builds the adapter and registers the receiver, and unregisterLogReceiver
 * releases that registration.
 */
package com.quaroren.zima.atool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quaroren.zima.ble.DeviceManager;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zimaemnew.R;

public class LockLogTool extends BaseHolder implements
        AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Its length of 3 sets the cell count, and position n shows labelIds[n] with iconIds[n] and
     * sends "a_tools_lock_log_n" when tapped.
     */
    private static int[] labelIds = new int[]{R.string.clear_lock_log, R.string.cat_lock_log, R.string.collect_lock_log};
    /**
     * Holds four entries, but only the first three are shown because getCount uses
     * labelIds.length.
     */
    private static int[] iconIds = new int[]{R.drawable.offline_log_clear, R.drawable.offline_log_cat,
            R.drawable.offline_log_upload, R.drawable.offline_log_upload
    };
    private GridView gridView;
    private LockLogAdapter adapter;
    /**
     * True shows every cell greyed and disabled and turns taps into a toast. The
     * "device_ble_connected" broadcast sets it false and "device_ble_disconnected" sets it true.
     */
    private boolean connected;
    private LockLogReceiver logReceiver;

    public LockLogTool(Context context) {
        super(context);

    }

    @Override
    protected View createView(Context context) {
        View view = View.inflate(context, R.layout.holder_atool_lock_log, null);
        gridView = (GridView) view.findViewById(R.id.atools_log_gridview);
        adapter = new LockLogAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);

        DeviceManager.getInstance();
        logReceiver = new LockLogReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("device_ble_connected");
        filter.addAction("device_ble_disconnected");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. The registration
        // lasts until unregisterLogReceiver is called.
        context.registerReceiver(logReceiver, filter,
                Context.RECEIVER_NOT_EXPORTED);

        // Starts in the unavailable state, so each tap only toasts until a "device_ble_connected"
        // broadcast arrives.
        connected = true;


        return view;
    }

    /**
     * Call this once per createView. Android throws IllegalArgumentException when asked to
     * unregister a receiver that is not registered.
     */
    public void unregisterLogReceiver() {
        context.unregisterReceiver(logReceiver);
    }

    @Override
    protected void bindData(Object data) {
    }

    @Override
    public void onClick(View view) {

    }
    private class LockLogReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "device_ble_connected":
                    connected = false;
                    break;
                case "device_ble_disconnected":
                    connected = true;
                    break;
                default:
                    // Other actions return before the redraw, so only the two filtered actions
                    // refresh the grid.
                    return;
            }
            // The redraw re-runs getView for each cell, so colour and enabled state follow the new
            // flag value.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Positions 0 to 2 each send their own "a_tools_lock_log_n" action only when
     * AppUtils.isBleReady() is true and connected is false. Otherwise the tap toasts and
     * broadcasts "device_ble_disconnected", an action this holder's own receiver also listens for.
     * Other positions do nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        switch (position) {
            case 0:

                // Example: BLE ready and a connect broadcast already received (connected false)
                // sends "a_tools_lock_log_0". BLE ready with connected still true from createView
                // takes the else branch.
                if (AppUtils.isBleReady() && !connected)
                    context.sendBroadcast(new Intent("a_tools_lock_log_0"));
                else {
                    MessageUtils.showToastText(0, context
                            .getString(R.string.atools_link_ble1));
                    context.sendBroadcast(new Intent(
                             "device_ble_disconnected"));
                }
                break;
            case 1:

                if ( AppUtils.isBleReady() && !connected)
                    context.sendBroadcast(new Intent("a_tools_lock_log_1"));
                else {
                    MessageUtils.showToastText(0, context
                            .getString(R.string.atools_link_ble1));
                    context.sendBroadcast(new Intent(
                             "device_ble_disconnected"));
                }
                break;
            case 2:

                if (AppUtils.isBleReady() && !connected)
                    context.sendBroadcast(new Intent("a_tools_lock_log_2"));
                else {
                    MessageUtils.showToastText(0, context
                            .getString(R.string.atools_link_ble1));
                    context.sendBroadcast(new Intent(
                            "device_ble_disconnected"));
                }
                break;
        }
    }



    private class LockLogAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return labelIds.length;
        }

        @Override
        public Object getItem(int position) {
            // Items carry no data; the grid and the click handler work only from positions.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflating a new cell on every call means no colour or enabled state carries over
            // from a recycled view.
            View view = View.inflate(context, R.layout.list_item_atools, null);
            ImageView icon = (ImageView) view.findViewById(R.id.item_icon);
            TextView label = (TextView) view.findViewById(R.id.item_name);
            TextView detail = (TextView) view.findViewById(R.id.item_number);
            if (connected) {
                label.setTextColor(context.getResources().getColor(
                        R.color.darkgrey));
                view.setClickable(false);
                view.setEnabled(false);
            } else {
                label.setTextColor(context.getResources().getColor(
                        R.color.dark_grey));
            }
            label.setText(labelIds[position]);
            icon.setImageResource(iconIds[position]);
            return view;
        }
    }
}
