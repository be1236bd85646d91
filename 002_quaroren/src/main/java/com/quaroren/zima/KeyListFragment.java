/*
 * Shows stored key configurations as an expandable list, with one group per ConfigList returned by
 * bleService.findConfigs. buildDeviceFilter is the refresh path: it reloads the groups, updates
 * the no-data title and image, then reapplies the expand setting. It runs on create, on resume and
 * on several device broadcasts. Row taps arrive from KeyListItemView through onStatusChanged. Code
 * 0 toggles a group. Any other code stores the group in selectedGroup and opens the context menu,
 * whose delete item removes that group from storage and from the list.
 */
package com.quaroren.zima;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaroren.zima.adapter.KeyExpandableAdapter;
import com.quaroren.zima.device.info.ConfigList;
import com.quaroren.zima.message.StatusCallback;
import com.quaroren.zima.util.ZL;
import com.quaroren.zimaupdate.R;

@SuppressLint("ValidFragment")
public class KeyListFragment extends ZimaBaseFragment implements StatusCallback
{
ExpandableListView expandableList = null;
KeyExpandableAdapter keyAdapter;
/**
 * Copied from dataHolder.autoKeyExpand in onCreateView; applyExpandState expands or collapses
 * every group from it.
 */
boolean expandAll = false;
/**
 * When true, buildDeviceFilter limits the list to configs for the synced device's id; when false
 * it passes a null filter.
 */
boolean filtered = false;
    LinearLayout layoutNoData;
TextView titleView;
ImageView noDataImage;
View.OnCreateContextMenuListener contextMenuListener = new KeyListContextMenuListener(this);
/**
 * Group index set by a long press and read by onContextItemSelected, which checks it against the
 * current group count.
 */
int selectedGroup = 0;
AdapterView.OnItemLongClickListener itemLongClickListener = new KeyListItemLongClickListener(this);

    public KeyListFragment()
        {
            // Bit flag for this screen. A what 107 broadcast with arg2 3 refreshes only when arg4
            // has this bit: arg4 12 gives 12 & 8 = 8 and refreshes, while arg4 4 gives 0 and does
            // not.
            layoutId = 8;
        }

        /**
         * Walks every group index in the adapter, so it must run after setGroups has replaced the
         * groups.
         */
        void applyExpandState()
        {
            for (int i = 0; i < keyAdapter.groups.size(); ++i)
            {
                if (expandAll)
                    expandableList.expandGroup(i);
                else
                    expandableList.collapseGroup(i);
            }
        }

        @Override
        public void onDeviceReset()
        {
            keyAdapter.notifyDataSetChanged();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(
                    R.layout.fragment_key, container, false);

            expandableList = (ExpandableListView)rootView.findViewById(R.id.expandableListView);
            layoutNoData = (LinearLayout) rootView.findViewById(R.id.layoutNodata);
            titleView = (TextView) rootView.findViewById(R.id.textViewDataTitle);
            noDataImage = (ImageView) rootView.findViewById(R.id.imageViewNodata);
            keyAdapter = new KeyExpandableAdapter(getActivity());
            // The adapter keeps a reference to this fragment. onStatusChanged expects a
            // KeyListItemView as data, which is what the row listeners pass.
            keyAdapter.selectionState = this;
            expandableList.setAdapter(keyAdapter);
            expandableList.setOnItemLongClickListener(itemLongClickListener);
            expandableList.setOnCreateContextMenuListener(contextMenuListener);
            expandableList.setDivider(null);
            expandAll = dataHolder.autoKeyExpand;

            buildDeviceFilter();

            ZL.logMessage("KeyFragment:onCreateView", this.toString());

            return rootView;
        }

        @Override
        public void onStatusChanged(int what, int position, Object data)
        {
            // The cast runs before any branch, so a caller passing any other non-null type gets a
            // ClassCastException.
            KeyListItemView view = (KeyListItemView)data;

            if (what == 0)
            {
                if (expandableList.isGroupExpanded(position))
                    expandableList.collapseGroup(position);
                else
                    expandableList.expandGroup(position);
            }
            else
            {
                // Must be set before the menu opens, because the delete handler reads it.
                selectedGroup = position;
                expandableList.showContextMenu();
            }
        }

        @Override
        public void onDeviceBroadcast(Context c, Intent intent)
        {
            int what = intent.getIntExtra("what", -1);
            int arg1 = intent.getIntExtra("arg1", -1);
            int arg2 = intent.getIntExtra("arg2", -1);
            int arg3 = intent.getIntExtra("arg3", 0);
            int arg4 = intent.getIntExtra("arg4", 0);
            String str1 = intent.getStringExtra("str1");
            String str2 = intent.getStringExtra("str2");

            // Codes 32 and 1024 refresh only when arg1 is 0; the other listed codes refresh
            // unconditionally, except 107 as described at layoutId.
            switch (what)
            {
                case 4:
                    buildDeviceFilter();
                    break;
                case 8:
                    keyAdapter.notifyDataSetChanged();
                    buildDeviceFilter();
                    break;
                case 32:
                    if (arg1 == 0)
                    {
                        buildDeviceFilter();
                    }
                    break;
                case 64:
                    buildDeviceFilter();
                    break;
                case 107:
                    if (arg2 != 3)
                        buildDeviceFilter();
                    else
                    {
                        if((layoutId & arg4) != 0) {
                            keyAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 128:
                    buildDeviceFilter();
                    break;
                case 1024:
                    if(arg1 == 0)
                    {
                        buildDeviceFilter();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public boolean onContextItemSelected(MenuItem item)
        {
            int itemId = item.getItemId();
            if (itemId == 88)
            {
                // Ignores a stale index; for example, selectedGroup 5 after the list has shrunk to
                // 3 groups does nothing.
                if (selectedGroup < keyAdapter.groups.size())
                {
                    // The key is deleted from storage by its info name before the group is
                    // removed, since removing first would shift the index onto the next group.
                    bleService.deleteKey(((ConfigList) keyAdapter.groups.get(selectedGroup)).info.name);
                    keyAdapter.groups.remove(selectedGroup);
                    // The empty view is updated from the shortened list before the adapter
                    // redraws.
                    updateEmptyView();
                    keyAdapter.notifyDataSetChanged();
                }
            }

            return super.onContextItemSelected(item);
        }



        @Override
        public void onResume()
        {
            super.onResume();
            buildDeviceFilter();
        }

        void buildDeviceFilter()
        {
            String filter = null;
            if (filtered)
                filter = bleState.deviceSync.deviceId;

            keyAdapter.setGroups(bleService.findConfigs("", filter));
            updateEmptyView();
            applyExpandState();
        }

        void updateEmptyView()
        {
            if (keyAdapter.groups.size() == 0) {
                titleView.setText(R.string.title_key_nodata);
                noDataImage.setVisibility(View.VISIBLE);
            } else {
                titleView.setText(R.string.title_key_data);
                noDataImage.setVisibility(View.GONE);
            }
        }
}
