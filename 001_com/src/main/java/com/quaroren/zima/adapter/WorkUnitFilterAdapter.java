/*
 * Shows work units in a list that a search text can narrow, with each row showing a padded index
 * and "name-phone". The full list stays unchanged, while filteredItems holds what is shown. filter
 * rebuilds that subset and asks for a redraw, and the count, item and view methods all read the
 * subset. The constructor calls filter with an empty text so that every unit is shown at first.
 */
package com.quaroren.zima.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quaroren.zima.data.entity.WorkUnit;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zimaemnew.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 作业单位过滤查找列表adapter
 */
public class WorkUnitFilterAdapter extends BaseAdapter{
	private List<WorkUnit> items;
	private List<WorkUnit> filteredItems=new ArrayList<>();
	private LayoutInflater inflater;


	public WorkUnitFilterAdapter(Context context, List<WorkUnit> items2) {
		Activity activity = (Activity) context;
		items=items2;
		filter("");
        inflater=LayoutInflater.from(context);
	}
	/**
	 * Matching is a case-insensitive substring test on the name followed directly by the phone, so
	 * "Team" with phone "12" forms "TEAM12", which matches "m1". The full list must not be null.
	 */
	public void filter(String text) {
		filteredItems.clear();
		// 搜索条件为空
		if (StringUtils2.isEmpty(text)) {
			filteredItems.addAll(items);
		} else {
			//搜索条件不为空，过滤出包含该条件的数据
			text=text.toUpperCase();
			for (WorkUnit item : items) {
				if((item.name+item.phone).toUpperCase().contains(text)){
					filteredItems.add(item);
				}
			}
		}
		this.notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return filteredItems.size();
	}
	@Override
	public Object getItem(int position) {
		return filteredItems.get(position);
	}
	@Override
	public long getItemId(int position) {
        return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		WorkUnitHolder holder = null;
        if (convertView == null) {
        	holder = new WorkUnitHolder();
        	convertView = inflater.inflate(R.layout.list_item_filter, null);
            holder.nameView=(TextView) convertView.findViewById(R.id.textName);
        	holder.indexView=(TextView) convertView.findViewById(R.id.textIndex);
        	convertView.setTag(holder);
        } else {
        	holder = (WorkUnitHolder) convertView.getTag();
        }
        WorkUnit item=filteredItems.get(position);
        // The one-based index is padded to three characters, so row 12 shows " 12".
        holder.indexView.setText(String.format("%3d",position+1));
        holder.nameView.setText(item.name +"-"+item.phone);

        return convertView;
	}
	
    private class WorkUnitHolder {
         TextView indexView;
         TextView nameView;

         
    }
}
