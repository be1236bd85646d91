package com.quaroren.zima.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quaroren.zima.DeleteDeviceItemView;
import com.quaroren.zima.device.info.DeviceStatus;

import java.util.ArrayList;

/** The keys or locks offered for deletion, one DeleteDeviceItemView each. */
public class KeyItemAdapter extends BaseAdapter {
	Context context;
	ArrayList<DeviceStatus> items = new ArrayList<DeviceStatus>();

	public KeyItemAdapter(Context context) {
		this.context = context;
	}

	public void setItems(ArrayList<DeviceStatus> items) {
		this.items = items;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DeleteDeviceItemView itemView = (DeleteDeviceItemView) convertView;
		if (itemView == null) {
			itemView = new DeleteDeviceItemView(context);
		}
		itemView.bind(items.get(position), position == items.size() - 1);
		return itemView;
	}
}
