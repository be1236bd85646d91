/*
 * Shows devices in a RecyclerView, one row per device, with the device name wrapped in a marker
 * and a flag that appears when the device has no device id. Every row's name view gets the same
 * highlighted background, the accent text color and the single click listener passed to the
 * constructor. The context and device list are stored as given, and a null list reports zero
 * items.
 */
package com.quaroren.zima.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quaroren.zima.data.entity.Device;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zimaemnew.R;

import java.util.List;

/**
 * 设备列表显示
 */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceHolder>{
    @Override
    public DeviceAdapter.DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DeviceHolder(LayoutInflater.from(context).inflate(R.layout.list_item_device,parent,false));
    }

    @Override
    public void onBindViewHolder(DeviceAdapter.DeviceHolder holder, int position) {
        // With a null list or a null entry, the label stays empty and the flag view is not
        // touched, so it keeps whatever the reused holder showed before.
        Device device=null;
        String label="";
        if(devices!=null) {
            device = devices.get(position);
            if (device != null)
                label = device.getDevicename();
        }
        // The marker returned for the label goes on both ends, so a label "D1" with a marker "*"
        // reads "*D1*".
        String marker= AppUtils.getMarker(label);
        label=marker+label+marker;
        holder.nameView.setText(label);

        // Style and listener are set on each bind because holders are reused for other positions.
        holder.nameView.setBackgroundResource(R.drawable.btn_seleted_focus);
		holder.nameView.setTextColor(AppUtils.getColor(context, R.color.colorAccent));
		holder.nameView.setOnClickListener(clickListener);

        if(device!=null){
            String deviceid=device.getDeviceId();
            // A non-empty device id hides the flag. A null or empty id shows the not-bound text.
            if(deviceid != null && !deviceid.isEmpty())
                holder.flagView.setVisibility(View.GONE);
            else{
                holder.flagView.setText(R.string.device_not_bind);
                holder.flagView.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    public int getItemCount() {
        if(devices!=null)
            return devices.size();
        return 0;
    }

    class DeviceHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView flagView;
        DeviceHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.device_Name);
            flagView = (TextView) itemView.findViewById(R.id.flag);
            RelativeLayout rlayout=(RelativeLayout) itemView.findViewById(R.id.rl);
        }
    }
    View.OnClickListener clickListener;
    private Context context;
    private List<Device> devices;
    /**
     * The list is kept by reference, not copied, so later changes to it affect what getItemCount
     * and onBindViewHolder read.
     */
    public DeviceAdapter(Context cxt, List<Device> users, View.OnClickListener  clickListener2) {
        context =cxt;
        devices=users;
        this.clickListener=clickListener2;
    }

}
