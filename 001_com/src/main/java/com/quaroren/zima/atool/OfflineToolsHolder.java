/*
 * Shows a grid of three offline authorisation tools, greyed out and disabled while the holder
 * believes no Bluetooth device is connected. BleReceiver flips the shared connected flag on
 * connect and disconnect broadcasts and then refreshes the grid, so getView redraws each item in
 * its new state. A tap on a tool re-checks the connection through AppUtils. It then either
 * broadcasts the tool's action or shows a toast and broadcasts a disconnect, which this holder's
 * own receiver also listens for.
 */
package com.quaroren.zima.atool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaroren.zima.ble.BleManager;
import com.quaroren.zima.ble.DeviceManager;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zimaemnew.R;

public class OfflineToolsHolder extends BaseHolder implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Titles and icons are matched by index, so both arrays must stay the same length; getCount
     * uses only the title array.
     */
    private static int[] titleIds = {R.string.clear_auth, R.string.cat_auth, R.string.down_auth};
    private static int[] iconIds = {
            R.drawable.offline_auth_clear,
            R.drawable.offline_auth_cat,
            R.drawable.offline_auth_down};
    private GridView gridView;
    private ToolsAdapter adapter;

    private BleReceiver bleReceiver;
    // True while no BLE device is connected; the tool items are then shown disabled.
    boolean connected;


    public OfflineToolsHolder(Context context) {
        super(context);
    }

    @Override
    protected View createView(Context context) {
        View view = View.inflate(context, R.layout.holder_atool_offline, null);
        gridView = view.findViewById(R.id.atools_offline_gridview);
        adapter = new ToolsAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);

        DeviceManager.getInstance();
        BleManager.getInstance();
        bleReceiver = new BleReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("device_ble_connected");
        filter.addAction("device_ble_disconnected");
        context.registerReceiver(bleReceiver, filter);
        // Starts in the disconnected state, so the items are disabled until a device_ble_connected
        // broadcast arrives.
        connected = true;
        return view;
    }

    @Override
    protected void bindData(Object data) {

    }


    /**
     * Must be called when the holder is dropped, because the receiver registered in createView is
     * not released anywhere else.
     */
    public void unregister() {
        context.unregisterReceiver(bleReceiver);
    }


    private class ToolsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return titleIds.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh item view is inflated on every call and convertView is not reused, so each
            // redraw rebuilds all cells from the current flag.
            View view = View.inflate(context, R.layout.list_item_atools, null);
            ImageView icon = view.findViewById(R.id.item_icon);
            TextView name = view.findViewById(R.id.item_name);
            TextView number = view.findViewById(R.id.item_number);
            name.setText(titleIds[position]);
            icon.setImageResource(iconIds[position]);
            boolean isConnected = connected;
            Resources resources = context.getResources();
            // Here the flag is true when no device is connected, so the item is greyed and set not
            // clickable and not enabled.
            if (isConnected) {
                name.setTextColor(resources.getColor(R.color.darkgrey));
                view.setClickable(false);
                view.setEnabled(false);
            } else {
                name.setTextColor(resources.getColor(R.color.dark_grey));
            }
            return view;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions map to broadcasts as 0 to a_tools_offline_0, 1 to a_tools_offline_2 and 2 to
        // a_tools_offline_1; any other position does nothing.
        switch (position) {
            case 0:
                if (AppUtils.isDeviceConnected()) {
                    context.sendBroadcast(new Intent("a_tools_offline_0"));
                } else {
                    // On failure, the disconnect broadcast also reaches BleReceiver, which sets
                    // the flag and greys the grid to match.
                    MessageUtils.showToastText(0, context.getString(R.string.atools_link_ble1));
                    context.sendBroadcast(new Intent("device_ble_disconnected"));
                }
                break;
            case 1:
                if (AppUtils.isDeviceConnected()) {
                    context.sendBroadcast(new Intent("a_tools_offline_2"));
                } else {
                    MessageUtils.showToastText(0, context.getString(R.string.atools_link_ble1));
                    context.sendBroadcast(new Intent("device_ble_disconnected"));
                }
                break;
            case 2:
                if (AppUtils.isDeviceConnected()) {
                    context.sendBroadcast(new Intent("a_tools_offline_1"));
                } else {
                    MessageUtils.showToastText(0, context.getString(R.string.atools_link_ble1));
                    context.sendBroadcast(new Intent("device_ble_disconnected"));
                }
                break;
            case 3:
                if (AppUtils.isDeviceConnected()) {
                    context.sendBroadcast(new Intent("a_tools_offline_3"));
                } else {
                    MessageUtils.showToastText(0, context.getString(R.string.atools_link_ble1));
                    context.sendBroadcast(new Intent("device_ble_disconnected"));
                }
                break;
            default:
        }
    }


    @Override
    public void onClick(View v) {

    }

    private class BleReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two registered actions change the flag; any other action returns before the
            // refresh.
            switch (intent.getAction()) {
                case "device_ble_connected":
                    connected = false;
                    break;
                case "device_ble_disconnected":
                    connected = true;
                    break;
                default:
                    return;
            }
            // Makes the GridView call getView again, so the items pick up the new enabled or
            // disabled look.
            adapter.notifyDataSetChanged();
        }
    }
}
