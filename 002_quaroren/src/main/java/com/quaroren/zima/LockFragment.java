/*
 * Shows the stored lock records as an expandable list, one group per DetailList returned by
 * bleService.findDetails, and lets the user delete a record from a context menu. buildDeviceFilter
 * is the single refresh path: it reloads the adapter's groups, then updates the empty-state title
 * and icon, then reapplies the expand or collapse state; it runs on resume and for several
 * broadcast codes. Row views call back through StatusCallback: type 0 toggles a group, and any
 * other type stores the row index in selectedIndex and opens the context menu, whose delete item
 * later reads that index.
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

import com.quaroren.zima.adapter.LockExpandableAdapter;
import com.quaroren.zima.device.info.DetailList;
import com.quaroren.zima.message.StatusCallback;
import com.quaroren.zima.util.ZL;
import com.quaroren.zimaupdate.R;

@SuppressLint("ValidFragment")
public class LockFragment extends ZimaBaseFragment implements StatusCallback {

    /**
     * Created in onCreateView and given this fragment as its selectionState, so row clicks come
     * back to onStatusChanged.
     */
    LockExpandableAdapter adapter;
    ExpandableListView listView = null;
    /** <code>true</code> - show all groups expanded */
    boolean expandGroups = false;
    /**
     * When true, buildDeviceFilter passes bleState.serviceSync.deviceId to the query; when false
     * it passes null.
     */
    boolean useFilter = false;

    LinearLayout emptyLayout;
    TextView titleView;
    ImageView noDataIcon;
    /**
     * Builds the one-item delete menu; its item id 66 is matched in onContextItemSelected.
     */
    View.OnCreateContextMenuListener contextMenuListener = new LockMenuCreator(this);

    /**
     * Group index saved by a long press in onStatusChanged and read by the delete action.
     */
    int selectedIndex = 0;

    /* (non-Javadoc)
     * @see com.quaroren.zima.ZimaBaseFragment#onDeviceReset()
     */
    @Override
    public void onDeviceReset() {
        adapter.notifyDataSetChanged();
    }

    public LockFragment() {
        super();
        // layoutId is tested as a bit mask in onDeviceBroadcast, so with 4 any arg4 that has that
        // bit set, such as 4, 5, 6 or 12, matches.
        layoutId = 4;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_lock, container, false);

        listView = (ExpandableListView) v.findViewById(R.id.expandableListView);
        emptyLayout = (LinearLayout) v.findViewById(R.id.layoutNodata);
        titleView = (TextView) v.findViewById(R.id.textViewDataTitle);
        noDataIcon = (ImageView) v.findViewById(R.id.imageViewNodata);

        adapter = new LockExpandableAdapter(getContext());
        adapter.selectionState = this;
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(itemLongClickListener);
        listView.setOnCreateContextMenuListener(contextMenuListener);
        listView.setDivider(null);// empty divider
        // The starting expand state comes from dataHolder.autoLockExpand; buildDeviceFilter then
        // applies it to every loaded group.
        expandGroups = dataHolder.autoLockExpand;
        buildDeviceFilter();
        
        ZL.logMessage("LockFragment:onCreateView", this.toString());
        
        return v;
    }

    /* (non-Javadoc)
     * @see com.quaroren.zima.message.StatusCallback#onStatusChanged(int, int, java.lang.Object)
     */
    @Override
    public void onStatusChanged(int type, int index, Object item) {
        LockItemView itemView = (LockItemView) item;

        // Type 0 comes from a plain click on a row and type 1 from a long press, as sent by
        // LockItemClickHandler and LockItemLongClickHandler.
        if (type == 0) {
            // group expand and collapse
            if (listView.isGroupExpanded(index)) {
                listView.collapseGroup(index);
            } else {
                listView.expandGroup(index);
            }
        } else {
            // The index is stored before the menu opens because onContextItemSelected receives
            // only the menu item, not the row.
            selectedIndex = index;
            listView.showContextMenu();
        }
    }

    /* (non-Javadoc)
     * @see com.quaroren.zima.ZimaBaseFragment#onDeviceBroadcast(android.content.Context, android.content.Intent)
     */
    @Override
    public void onDeviceBroadcast(Context context, Intent intent) {
        // Missing extras default to -1 for what, arg1 and arg2 and to 0 for arg3 and arg4, so an
        // intent without what falls to the default branch and is ignored.
        int msgWhat = intent.getIntExtra("what", -1);
        int arg1 = intent.getIntExtra("arg1", -1);
        int arg2 = intent.getIntExtra("arg2", -1);
        int arg3 = intent.getIntExtra("arg3", 0);
        int arg4 = intent.getIntExtra("arg4", 0);
        String str1 = intent.getStringExtra("str1");
        String str2 = intent.getStringExtra("str2");
        switch (msgWhat) {
            case 4 :
                buildDeviceFilter();
                break;
            case 8 :
                buildDeviceFilter();
                break;
            case 16 :
                // Codes 16 and 2048 reload only when arg1 is 0.
                if (arg1 == 0) {
                    buildDeviceFilter();
                }
                break;

            case 64 :
                buildDeviceFilter();
                break;
            case 128 :
                buildDeviceFilter();
                break;
            case 107 :
                // For code 107 with arg2 equal to 3 the list is only redrawn, and only when arg4
                // shares a bit with layoutId: arg4 5 gives 5 & 4 = 4, so it redraws, while arg4 3
                // gives 0 and nothing happens. Any other arg2 triggers a full reload.
                if (arg2 == 3) {
                    if ((layoutId & arg4) != 0) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    buildDeviceFilter();
                }
                break;
            case 2048 :
                if (arg1 == 0) {
                    buildDeviceFilter();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // 66 is the id that LockMenuCreator gives the delete item.
        if (item.getItemId() == 66) {
            // Keeps a stored index from reading past a list that has shrunk since the menu was
            // opened, for example after a reload.
            if (selectedIndex < adapter.groups.size()) {
                DetailList dl = (DetailList) adapter.groups.get(selectedIndex);
                // The service deletes the record by its name first; the local row is then removed
                // from the adapter's list directly rather than by reloading.
                bleService.deleteLock(dl.info.name);
                adapter.groups.remove(selectedIndex);
                updateEmptyView();
                adapter.notifyDataSetChanged();
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up records that changed while the fragment was not shown.
        buildDeviceFilter();
    }

    void buildDeviceFilter() {

        String deviceAddress = null;

        if (useFilter) {
            deviceAddress = bleState.serviceSync.deviceId;
        }

        // setGroups replaces the adapter's groups, so the empty view and the expand loop must run
        // after it to see the new count.
        adapter.setGroups(bleService.findDetails("", deviceAddress));
        updateEmptyView();
        applyExpandState();
    }

    void applyExpandState() {

        // The size is read once before the loop; expanding or collapsing does not change the group
        // list.
        for (int i = 0, n = adapter.groups.size(); i < n; i++) {
            if (expandGroups) {
                listView.expandGroup(i);
            } else {
                listView.collapseGroup(i);
            }
        }
    }

    void updateEmptyView() {
        if (adapter.groups.size() == 0) {
            titleView.setText(R.string.title_lock_nodata);
            noDataIcon.setVisibility(View.VISIBLE);
        } else {
            titleView.setText(R.string.title_lock_data);
            noDataIcon.setVisibility(View.GONE);
        }
    }

    /**
     * The listener returns false, so list-level long presses are not consumed; long presses on a
     * row's own views go through LockItemLongClickHandler instead.
     */
    AdapterView.OnItemLongClickListener itemLongClickListener = new LockItemLongClickListener(this);

}
