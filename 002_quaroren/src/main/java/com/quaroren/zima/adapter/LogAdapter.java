package com.quaroren.zima.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quaroren.zima.LogItemView;
import com.quaroren.zima.message.LogRecord;

import java.util.ArrayList;

/** The StatusManager records, one LogItemView each. */
public class LogAdapter extends BaseAdapter {
	Context context;
	ArrayList records = new ArrayList();

	public LogAdapter(Context context) {
		this.context = context;
	}

	public void setRecords(ArrayList records) {
		this.records = records;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LogItemView itemView = (LogItemView) convertView;
		if (itemView == null) {
			itemView = new LogItemView(context);
		}
		itemView.bind((LogRecord) records.get(position));
		return itemView;
	}
}
