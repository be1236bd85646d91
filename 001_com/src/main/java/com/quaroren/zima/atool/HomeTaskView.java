/*
 * Builds the home screen's grid of task entries (add, in review, refused, completed), with count
 * badges taken from the stored task notification. Tapping "add" follows one of three paths
 * depending on the mode AppUtils reports: a QR scan after a camera permission check, the sheet
 * screen, or the add-task screen, the last two only for users with add or apply rights. A receiver
 * registered in createView redraws the grid and may pop a lock hint dialog each time the home task
 * broadcast arrives. The holder's context must be an Activity, and for the camera path an
 * AppCompatActivity, because it is cast to both.
 */
package com.quaroren.zima.atool;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.quaroren.zima.AddTaskActivity;
import com.quaroren.zima.IndosatSheelActivity;
import com.quaroren.zima.TaskActivity;
import com.quaroren.zima.data.entity.TaskNotification;
import com.quaroren.zima.data.entity.WorkSheel;
import com.quaroren.zima.data.entity.WorkSheelTemp;
import com.quaroren.zima.maps.googlemaps.permission.PermissionHelper;
import com.quaroren.zima.tools.SharedPreferencesTools;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zimaemnew.R;
import com.zx.scanzxing.android.CaptureActivity;

import java.util.List;

public class HomeTaskView extends BaseHolder implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * The order must match iconIds and the positions 0 to 3 handled in onItemClick.
     */
    private static int[] titleIds = new int[]{R.string.addtask, R.string.inreview, R.string.refused,
            R.string.completed};
    private static int[] iconIds = new int[]{R.drawable.task_add, R.drawable.task_inview,
            R.drawable.task_refused, R.drawable.task_completed};

    private GridView gridView;
    private TaskAdapter adapter;
    private com.quaroren.zima.LocalDatabase dataManager;
    private RelativeLayout taskLayout;
    private TaskReceiver receiver;

    public HomeTaskView(Context context) {
        super(context);
    }

    /**
     * The scan result goes back to the hosting Activity under request code 1111, not to this
     * holder.
     */
    private void openScanner() {
        Intent intent = new Intent(context, CaptureActivity.class);
        ((Activity) context).startActivityForResult(intent, 1111);
    }

    /**
     * The scanner opens only when camera permission is already granted. When it is not, permission
     * is requested with code 2 and this method returns without opening the scanner.
     */
    private void checkCameraPermission() {
        if (ContextCompat.checkSelfPermission((AppCompatActivity)context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // 如果没有授予该权限，就去提示用户请求
            PermissionHelper.requestPermission((AppCompatActivity)context, 2, Manifest.permission.CAMERA, true);
        } else {//已经授予此权限
            openScanner();
        }
    }


    /**
     * Counts the current operator's work sheets whose hintFlag is above 0, and sets hintShow from
     * 0 to 1 on each matching temp record. The dialog appears only if at least one record changed
     * on this pass. For example, with three flagged sheets of which one is still unshown, the
     * dialog reports 3; on the next broadcast all records are already 1, so nothing appears.
     */
    private void showLockHints() {
        String operNo = SharedPreferencesTools.getOperatorNo();
        List<WorkSheel> workSheels = dataManager.getWorkSheelsByOperator(operNo);
        int nbrLocked = 0;
        boolean hsUpdate = false;
        for (WorkSheel ws : workSheels) {
            if (ws.getHintFlag() != null && ws.getHintFlag() > 0) {

                nbrLocked++;
                WorkSheelTemp ss = dataManager.getWorkSheelTemp(ws.getUid());
                if (ss != null && ss.getHintShow() == 0) {
                    ss.setHintShow((short) 1);
                    dataManager.updateWorkSheelTemp(ss);
                    hsUpdate = true;
                }

            }
        }
        // nbrLocked counts every flagged sheet, including ones already shown, while hsUpdate
        // requires at least one newly marked sheet.
        if (nbrLocked > 0 && hsUpdate) {

            MessageUtils.showInfoDialog(2,
                    String.format(context.getString(R.string.lock_low_hint), nbrLocked), context);
        }
    }


    @Override
    protected View createView(Context context) {

        View view = View.inflate(context, R.layout.home_task, null);
        gridView = (GridView) view.findViewById(R.id.home_task_gridview);
        adapter = new TaskAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);

        taskLayout = view.findViewById(R.id.home_task_rl);
        taskLayout.setOnClickListener(this);

        receiver = new TaskReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("www.quaroren.com.home_task_broadcast");
        // Stays registered until unregister() is called on the same holder.
        context.registerReceiver(receiver, filter);

        dataManager = com.quaroren.zima.LocalDatabase.getInstance(context);
        return view;
    }

    @Override
    protected void bindData(Object o) {
    }

    public void unregister() {
        context.unregisterReceiver(receiver);
    }

    @Override
    public void onClick(View view) {
        // A tap on the frame outside the grid opens the full task list, using the "all" extra.
        Intent intent = new Intent(context, TaskActivity.class);
        intent.putExtra("all", "all");
        context.startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view,int position, long l) {
        Intent intent;
        switch (position) {
            case 0:
                // The three scan modes are checked before sheet mode, so a scan mode wins when
                // both are set. The scan path skips the add and apply rights check.
                if (AppUtils.isScanTaskMode(dataManager) || AppUtils.isScanSheetMode(dataManager) || AppUtils.isScanOrderMode(dataManager)) {
                    checkCameraPermission();
                    return;
                } else if (AppUtils.isSheelMode(dataManager)) {
                    // Either add rights or apply rights is enough; a user with neither gets a
                    // toast and nothing opens.
                    if (!AppUtils.hasAddTaskAuth(dataManager) && !AppUtils.hasApplyTaskAuth(dataManager)) {
                        MessageUtils.showToastText(0,
                                context.getString(R.string.home_permission_holder_no_auth));
                        return;
                    }
                    intent = new Intent(context, IndosatSheelActivity.class);
                } else {
                    if (!AppUtils.hasAddTaskAuth(dataManager) && !AppUtils.hasApplyTaskAuth(dataManager)) {
                        MessageUtils.showToastText(0,
                                context.getString(R.string.home_permission_holder_no_auth));
                        return;
                    }
                    intent = new Intent(context, AddTaskActivity.class);
                }
                // Reached only from the sheet and add-task branches, because the scan branch
                // returns earlier.
                context.startActivity(intent);
                break;
            case 1:
                intent = new Intent(context, TaskActivity.class);
                intent.putExtra("inreview", "inreview");
                context.startActivity(intent);
                break;
            case 2:
                intent = new Intent(context, TaskActivity.class);
                intent.putExtra("refused", "refused");
                context.startActivity(intent);
                break;
            case 3:
                intent = new Intent(context, TaskActivity.class);
                intent.putExtra("completed", "completed");
                context.startActivity(intent);
                break;
        }
    }

    private class TaskReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "www.quaroren.com.home_task_broadcast":
                    // The grid redraws first, then the lock hints are checked, so every broadcast
                    // can show the dialog again if new flagged sheets appeared.
                    adapter.notifyDataSetChanged();
                    showLockHints();
                    break;
            }
        }
    }

    private class TaskAdapter extends BaseAdapter {
        @Override
        public int getCount() {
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
        public View getView(int m, View view, ViewGroup viewGroup) {
            View v = View.inflate(context, R.layout.list_item_home, null);
            ImageView itemIcon = (ImageView) v.findViewById(R.id.item_icon);
            TextView itemName = (TextView) v.findViewById(R.id.item_name);
            TextView itemNumber = (TextView) v.findViewById(R.id.item_number);

            // The notification is read again for each row. Rows 1, 2 and 3 show the pending,
            // rejected and approved counts, and row 0 has no badge. A zero count sets the text but
            // does not make the badge visible.
            TaskNotification notification = dataManager.getTaskNotification();
            if (notification != null) {
                //小红点
                if (m == 1) {
                    int pendingSize = notification.getPendingSize();
                    if (pendingSize != 0) {
                        itemNumber.setVisibility(View.VISIBLE);
                    }
                    itemNumber.setText(pendingSize + "");
                }
                if (m == 2) {
                    int rejectedSize = notification.getRejectedSize();
                    if (rejectedSize != 0) {
                        itemNumber.setVisibility(View.VISIBLE);
                    }
                    itemNumber.setText(rejectedSize + "");
                }
                if (m == 3) {
                    int approvedSize = notification.getApprovedSize();
                    if (approvedSize != 0) {
                        itemNumber.setVisibility(View.VISIBLE);
                    }
                    itemNumber.setText(approvedSize + "");
                }
            }

            itemName.setText(titleIds[m]);
            itemIcon.setImageResource(iconIds[m]);
            return v;
        }
    }
}
