/*
 * Feeds an ExpandableListView from a list of DetailList groups whose items are ExtSettingItem
 * children. Group rows are LockItemView and child rows are SubKeyItemView. A row handed back by
 * the list is reused and is rebound each time. Each row is tagged with its type and positions.
 * Group rows also get the shared selectionState callback and their index, so code holding only a
 * view can tell what it shows.
 */
package com.quaroren.zima.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.quaroren.zima.LockItemView;
import com.quaroren.zima.SubKeyItemView;
import com.quaroren.zima.device.info.DetailList;
import com.quaroren.zima.device.info.ExtSettingItem;
import com.quaroren.zima.message.StatusCallback;
import com.quaroren.zimaupdate.R;

import java.util.ArrayList;

public class LockExpandableAdapter extends BaseExpandableListAdapter{
	public StatusCallback selectionState;
	/**
	 * Every element must be a DetailList, because each getter casts to it.
	 */
	public ArrayList groups = new ArrayList();
	public int selectedGroup = 0;
	public int selectedChild = 0;
	boolean editable = false;
	boolean selectMode = false;
	Context context;
	public LockExpandableAdapter(Context context){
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
		return ((DetailList)groups.get(groupPosition)).items.get(childPosition);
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
		SubKeyItemView itemView = (SubKeyItemView)convertView;
		if(itemView == null){
			itemView = new SubKeyItemView(context);
		}
		// The flag is true only for the final child. For example, a group of 4 items passes true
		// at childPosition 3.
		itemView.bind((ExtSettingItem)((DetailList)groups.get(groupPosition)).items.get(childPosition), 
				((DetailList)groups.get(groupPosition)).items.size() == childPosition + 1);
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
		return ((DetailList)groups.get(groupPosition)).items.size();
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
		LockItemView itemView = (LockItemView)convertView;
		if(itemView == null){
			itemView = new LockItemView(context);
		}
		itemView.listener = this.selectionState;
		itemView.position = groupPosition;
		itemView.bind((DetailList)groups.get(groupPosition));
		itemView.setTag(R.id.tag_item_type, 0);
		itemView.setTag(R.id.tag_group_pos, groupPosition);
		itemView.setTag(R.id.tag_child_pos, 0);
		// The arrow follows the expanded state passed in, because a reused row may have shown
		// another group.
		itemView.setArrowState(isExpanded);
		if(editable){
		}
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
