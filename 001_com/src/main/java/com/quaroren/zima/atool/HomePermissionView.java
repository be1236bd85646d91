/*
 * Builds the home screen's grid of four entries (keys, device manager, task review, tools) and
 * decides which ones open their screen for the current user. The adapter's getView reads the
 * user's function-auth levels from the local database into instance fields, and onItemClick reads
 * those fields, so a click is judged against whatever the most recent getView call stored. User
 * type 4 skips every check, both when rows are drawn and when they are clicked. createView
 * registers a broadcast receiver that redraws the grid, and that registration stays active until
 * unregister() is called.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaroren.zima.AToolsActivity;
import com.quaroren.zima.BindDeviceActivity;
import com.quaroren.zima.GetNKeyActivity;
import com.quaroren.zima.TaskActivity;
import com.quaroren.zima.data.entity.OperFuncAuth;
import com.quaroren.zima.data.entity.TaskNotification;
import com.quaroren.zima.service.KeyService;
import com.quaroren.zima.tools.SharedPreferencesTools;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zimaemnew.R;

import java.util.List;

public class HomePermissionView extends BaseHolder implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Static, so each constructor call overwrites it for every instance. Its order must match
     * iconIds and the positions 0 to 3 handled in onItemClick, because getView indexes both arrays
     * with the same position.
     */
    private static int[] titleIds = new int[]{R.string.permission, R.string.device_manager, R.string.taskreview, R.string.atoolss};
    private static int[] iconIds = new int[]{R.drawable.high_auth, R.drawable.high_device, R.drawable.high_task, R.drawable.high_key};


    private GridView gridView;
    private PermissionAdapter adapter;
    private PermissionReceiver receiver;
    private RelativeLayout permissionLayout;//权限 框框布局
    /**
     * Assigned in createView, and used by both getView and onItemClick, so createView has to run
     * before either of them.
     */
    private com.quaroren.zima.LocalDatabase dataManager;
    private TextView noAuthHint;//审批模式下显示的提示

    //以下为是否有 门锁、任务、工具  权限的 标记 如果是负责人 都要权限   如果没权限都不能点击
    private int deviceAuthLevel;//门锁 权限等级


    private int deviceAltAuthLevel;//门锁 全局授权
    private int taskAutlAuthLevel;//任务权限
    private int toolAuthLevel;//工具权限
    private boolean reviewMode = false;//任务审批模式

    public HomePermissionView(Context context) {
        super(context);
        // Only the fourth title changes here. Offline mode with wakeup enabled, and online mode,
        // both use title_offline_key1. Offline mode without wakeup uses title_offline_key.
        if (AppUtils.isOfflineMode()) {
            if (KeyService.wakeupEnabled) {
                titleIds = new int[]{R.string.permission, R.string.device_manager, R.string.taskreview, R.string.title_offline_key1};
            } else {
                titleIds = new int[]{R.string.permission, R.string.device_manager, R.string.taskreview, R.string.title_offline_key};
            }
        } else {
            titleIds = new int[]{R.string.permission, R.string.device_manager, R.string.taskreview, R.string.title_offline_key1};
        }
    }

    @Override
    protected View createView(Context context) {
        // Fetched before the adapter is attached, because the adapter's getView queries
        // dataManager.
        dataManager = com.quaroren.zima.LocalDatabase.getInstance(context);
        View view = View.inflate(context, R.layout.home_permission, null);
        gridView = (GridView) view.findViewById(R.id.home_key_gridview);
        adapter = new PermissionAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);

        noAuthHint = view.findViewById(R.id.textView);
        // The hint text and its visibility both follow reviewMode. When reviewMode is false the
        // hint is GONE and keeps its layout text.
        if (reviewMode) {
            noAuthHint.setText(R.string.review_final);
        }
        View v = noAuthHint;
        v.setVisibility(reviewMode ? View.VISIBLE : View.GONE);

        permissionLayout = view.findViewById(R.id.home_permission_rl);
        permissionLayout.setOnClickListener(this);

        // The receiver is registered on the context passed to createView, and unregister() removes
        // it through the holder's context. Without that call the receiver stays registered after
        // the screen is gone.
        receiver = new PermissionReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("www.quaroren.com.home_permission_broadcast");
        context.registerReceiver(receiver, intentFilter);
        return view;
    }

    @Override
    protected void bindData(Object o) {
    }

    @Override
    public void onClick(View view) {
        // A tap on the frame does something only in review mode: it opens TaskActivity with the
        // "shenPi" extra. Otherwise the tap is ignored.
        switch (view.getId()) {
            case R.id.home_permission_rl:
                if (reviewMode) {
                    Intent intent = new Intent(context, TaskActivity.class);
                    intent.putExtra("shenPi", "shenPi");
                    context.startActivity(intent);
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Positions follow titleIds: 0 keys, 1 device manager, 2 task review, 3 tools. Position 0
        // opens GetNKeyActivity with no permission check.
        switch (i) {
            case 0:
                Intent intent = new Intent(context, GetNKeyActivity.class);
                context.startActivity(intent);
                break;
            case 1:
                // User type 4 bypasses the level checks, matching getView, which treats that type
                // as having every permission.
                if (SharedPreferencesTools.getUserType() == 4) {
                    intent = new Intent(context, BindDeviceActivity.class);
                    context.startActivity(intent);
                } else {
                    //两项权限都没有 不能查看
                    if (deviceAuthLevel == 0 && deviceAltAuthLevel == 0) {
                        MessageUtils.showToastText(0, context.getString(R.string.home_permission_holder_no_auth));
                    } else {
                        intent = new Intent(context, BindDeviceActivity.class);
                        context.startActivity(intent);
                    }
                }
                break;
            case 2:
                if (SharedPreferencesTools.getUserType() == 4) {
                    intent = new Intent(context, TaskActivity.class);
                    intent.putExtra("review", "review");
                    context.startActivity(intent);
                } else {
                    //等于0说明没有任务权限 等于0并且有三大中异常审批权限其中一个 也能点开
                    if (taskAutlAuthLevel == 0 && !AppUtils.hasReviewAuth(dataManager) && !AppUtils.hasAuditAuth(dataManager) && !AppUtils.hasApproveAuth(dataManager)) {
                        MessageUtils.showToastText(0, context.getString(R.string.home_permission_holder_no_auth));
                    } else {
                        intent = new Intent(context, TaskActivity.class);
                        intent.putExtra("review", "review");
                        context.startActivity(intent);
                    }
                }
                break;
            case 3:
                //等于0说明没有工具权限
                if (SharedPreferencesTools.getUserType() == 4) {
                    intent = new Intent(context, AToolsActivity.class);
                    context.startActivity(intent);
                } else {
                    // A tool level of 0 means no access. For example, if no auth rows exist for
                    // code 102, getView leaves the level at 0 and a tap here shows the toast.
                    if (toolAuthLevel == 0) {
                        MessageUtils.showToastText(0, context.getString(R.string.home_permission_holder_no_auth));
                    } else {
                        intent = new Intent(context, AToolsActivity.class);
                        context.startActivity(intent);
                    }
                }
                break;
        }
    }

    /**
     * Any broadcast with the matching action redraws the grid. Redrawing runs getView again, which
     * also refreshes the stored auth levels.
     */
    private class PermissionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "www.quaroren.com.home_permission_broadcast":
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    private class PermissionAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The count comes from titleIds, so iconIds must have at least as many entries as
            // titleIds.
            return titleIds.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call, and the recycled view passed in is ignored.
            View v = View.inflate(context, R.layout.list_item_home, null);
            ImageView itemIcon = (ImageView) v.findViewById(R.id.item_icon);
            TextView itemName = (TextView) v.findViewById(R.id.item_name);
            TextView itemNumber = (TextView) v.findViewById(R.id.item_number);
            //小红点 只显示任务列表才有
            if (i == 2) {
                // Only the task review entry shows a badge, holding the audit count. The count
                // text is always set, but the badge is made visible only when the count is
                // nonzero: 3 makes "3" visible, while 0 leaves the badge's visibility as inflated.
                TaskNotification notification = dataManager.getTaskNotification();
                if (notification != null) {
                    int auditSize = notification.getAuditSize();
                    if (auditSize != 0) {
                        itemNumber.setVisibility(View.VISIBLE);
                    }
                    itemNumber.setText(auditSize + "");
                }
            }
            itemName.setText(titleIds[i]);
            itemIcon.setImageResource(iconIds[i]);

            // This runs for every row, so the levels are recomputed up to four times per redraw.
            // For type 4 the fields are left as they were.
            int userType = SharedPreferencesTools.getUserType();
            if (userType == 4) {//负责人所有权限都具备
                v.setVisibility(View.VISIBLE);
            } else {
                // Code 104 fills deviceAuthLevel, 101 fills taskAutlAuthLevel, 102 fills
                // toolAuthLevel and 103 fills deviceAltAuthLevel.
                List<OperFuncAuth> doorAuthList = dataManager.getOperFuncAuths(104);
                List<OperFuncAuth> taskAuthList = dataManager.getOperFuncAuths(101);
                List<OperFuncAuth> toolsAuthList = dataManager.getOperFuncAuths(102);
                List<OperFuncAuth> autoAuthList = dataManager.getOperFuncAuths(103);
                // The levels are reset first, so a null or empty list counts as no permission.
                // When a list has entries, only the first entry's funcLevel is used.
                deviceAuthLevel = 0;
                taskAutlAuthLevel = 0;
                toolAuthLevel = 0;
                deviceAltAuthLevel = 0;
                if (doorAuthList != null && doorAuthList.size() != 0) {
                    deviceAuthLevel = doorAuthList.get(0).getFuncLevel();
                }
                if (taskAuthList != null && taskAuthList.size() != 0) {
                    taskAutlAuthLevel = taskAuthList.get(0).getFuncLevel();
                }
                if (toolsAuthList != null && toolsAuthList.size() != 0) {
                    toolAuthLevel = toolsAuthList.get(0).getFuncLevel();
                }
                if (autoAuthList != null && autoAuthList.size() != 0) {
                    deviceAltAuthLevel = autoAuthList.get(0).getFuncLevel();
                }
            }
            return v;
        }
    }

    /**
     * Must be called with the receiver registered in createView; calling it before createView or a
     * second time makes unregisterReceiver fail.
     */
    public void unregister() {
        context.unregisterReceiver(receiver);
    }
}
