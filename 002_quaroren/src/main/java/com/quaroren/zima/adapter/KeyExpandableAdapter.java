/*
 * Feeds an ExpandableListView from a list of ConfigList groups whose items are SettingItem
 * children. Group rows are KeyListItemView and child rows are SubLockItemView. A row handed back
 * by the list is reused and is rebound each time. Each row is tagged with its type and positions.
 * Group rows also get the shared selectionState callback and their index, so code holding only a
 * view can tell what it shows.
 */
package com.quaroren.zima.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.quaroren.zima.KeyListItemView;
import com.quaroren.zima.SubLockItemView;
import com.quaroren.zima.device.info.ConfigList;
import com.quaroren.zima.device.info.SettingItem;
import com.quaroren.zima.message.StatusCallback;
import com.quaroren.zimaupdate.R;

import java.util.ArrayList;

public class KeyExpandableAdapter extends BaseExpandableListAdapter{
	public StatusCallback selectionState;
	/**
	 * Every element must be a ConfigList, because each getter casts to it.
	 */
	public ArrayList groups = new ArrayList();
	public int selectedGroup = 0;
	public int selectedChild = 0;
	boolean editable = false;
	boolean selectMode = false;
	Context context;
	public KeyExpandableAdapter(Context context){
		this.context = context;
	}
	/**
	 * Keeps the caller's list itself, then notifies the view so it rebuilds its rows.
	 */
	public void setGroups(ArrayList list){
		this.groups = list;
		this.notifyDataSetChanged();
	}
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return ((ConfigList)groups.get(groupPosition)).items.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// group and child positions packed into one id
		groupPosition = groupPosition * 100000;
		return groupPosition + childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		SubLockItemView itemView = (SubLockItemView)convertView;
		if(itemView == null){
			itemView = new SubLockItemView(context);
		}
		// The flag is true only for the final child. For example, a group of 3 items passes true
		// at childPosition 2.
		itemView.bind((SettingItem)((ConfigList)groups.get(groupPosition)).items.get(childPosition), 
				((ConfigList)groups.get(groupPosition)).items.size() == childPosition + 1);
		// Type tag 1 marks a child row. Group rows use 0 and carry child position 0.
		itemView.setTag(R.id.tag_item_type, 1);
		itemView.setTag(R.id.tag_group_pos, groupPosition);
		itemView.setTag(R.id.tag_child_pos, childPosition);
		if(selectMode && groupPosition == this.selectedGroup){
		}
		return itemView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return ((ConfigList)groups.get(groupPosition)).items.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		KeyListItemView itemView = (KeyListItemView)convertView;
		if(itemView == null){
			itemView = new KeyListItemView(context);
		}
		itemView.listener = this.selectionState;
		itemView.position = groupPosition;
		itemView.bindItem((ConfigList)groups.get(groupPosition));
		itemView.setTag(R.id.tag_item_type, 0);
		itemView.setTag(R.id.tag_group_pos, groupPosition);
		itemView.setTag(R.id.tag_child_pos, 0);
		itemView.setArrowState(isExpanded);
		return itemView;
	}

	@Override
	public boolean hasStableIds() {
		// False because ids come from positions, which shift when setGroups swaps the data.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
