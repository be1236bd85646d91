/*
 * Shows the login operator's operation logs, filtered by the period named in the intent extras,
 * and uploads logs that are still pending when the user swipes to refresh. onCreate must call
 * loadArguments first, so the database and filters are set, then initViews, so the adapter exists,
 * then loadLogs. Upload is a chain: syncPendingLogs builds the queue and sends the first log. Each
 * accepted reply, handled in procMsg or preProcMsg, marks that log uploaded, advances uploadIndex
 * and calls uploadLogs again. When the index passes the end, the list is reloaded. unUploadedLogs
 * and uploadIndex are the state this chain shares.
 */
package com.quaroren.zima;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quaroren.zima.adapter.PlainDataAdapter;
import com.quaroren.zima.data.entity.JsonQueryInfo;
import com.quaroren.zima.data.entity.LogInfo;
import com.quaroren.zima.data.entity.LoginUser;
import com.quaroren.zima.data.entity.RetInfo;
import com.quaroren.zima.LocalDatabase;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zima.util.NetworkUtil;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zima.util.ZL;
import com.quaroren.zimaemnew.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskLogActivity extends ZimaBaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    private ListView listView;
    private PlainDataAdapter adapter;
    private List<LogInfo> logs;
    private SwipeRefreshLayout refreshLayout;
    private LocalDatabase dataManager;
    /**
     * Stays 0 when no login user is stored, and the log queries then run with operator id 0.
     */
    private int operatorId;
    /**
     * Only whether each filter is non-null matters. loadLogs tests them in the order today, week,
     * month, more, all, and the first one present wins.
     */
    private String allFilter;
    private String moreFilter;
    private String monthFilter;
    private String weekFilter;
    private String todayFilter;
    private LinearLayout emptyLayout;
    private LoginUser user;
    /**
     * Queue built by syncPendingLogs and read by the reply handlers, which use uploadIndex to find
     * the log whose reply just arrived.
     */
    private List<LogInfo> unUploadedLogs;
    /**
     * Position in unUploadedLogs of the log currently being sent; it is reset to 0 at the start of
     * each sync.
     */
    private int uploadIndex = 0;
    /**
     * 用于显示的日志列表
     */
    private List<LogInfo> displayLogs = new ArrayList<LogInfo>();

    /**
     * 加载传入的Option参数
     */
    private void loadArguments() {
        Bundle bundle = getIntent().getExtras();
        dataManager = LocalDatabase.getInstance(this);

        /* 加载Option参数*/
        todayFilter = (String) bundle.get("today");
        weekFilter = (String) bundle.get("week");
        monthFilter = (String) bundle.get("month");
        moreFilter = (String) bundle.get("more");
        allFilter = (String) bundle.get("all");

        user = dataManager.getLoginUser();
        ZL.logMessage("TaskLogActivity", todayFilter + "=====" + weekFilter + "===" + monthFilter + "====" + moreFilter + "====" + allFilter);

        /* 获取操作人员的id*/
        if (user != null) {
            operatorId = user.getOperatorId();
        }
    }

    private void initViews() {
        listView = (ListView) this.findViewById(R.id.listView);
        // logs is still unset at this point; loadLogs later supplies the real list through
        // setData.
        adapter = new PlainDataAdapter(logs, listView, this);
        listView.setAdapter(adapter);

        emptyLayout = (LinearLayout) findViewById(R.id.ll1);
        // INVISIBLE rather than GONE keeps the placeholder's space in the layout while it is
        // hidden.
        emptyLayout.setVisibility(View.INVISIBLE);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
    }

    private void updateEmptyState() {
        if (displayLogs.size() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.INVISIBLE);
        }
    }

    /** 同步日志记录*/
    private void uploadLogs(List<LogInfo> unUploadedLogs) {
        // End of the chain. With 3 queued logs, the third accepted reply raises uploadIndex to 3,
        // so this branch finishes the progress, reloads the list, shows the finish toast and stops
        // the spinner.
        if (uploadIndex >= unUploadedLogs.size()) {
            AppUtils.updateUploadProgress(TaskLogActivity.this, uploadIndex);
            loadLogs();
            MessageUtils.showToastText(0, getString(R.string.footbutton_finish));
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }
        // A separate check rather than an else; once the queue is finished this one is false, so
        // the finish branch and a new send never both run.
        if (uploadIndex < unUploadedLogs.size()) {
            LogInfo log = unUploadedLogs.get(uploadIndex);
            Map<String, String> params = new HashMap<String, String>();
            String lockId = log.getLockId();
            String lockNo = log.getLockNo();
            String operatorNo = log.getOperatorNo();
            // The time is formatted here and converted to server form when it is put into the map
            // below.
            String operTime = StringUtils2.formatDateTime(log.getOperTime());
            String workId = String.valueOf(log.getOperatorId());
            String openType = String.valueOf(log.getOpenType());
            String keyId = log.getKeyId();
            // Missing strings are sent as empty values, so every key in the request is present
            // with a non-null value.
            if (lockNo == null) {
                lockNo = "";
            }
            if (operatorNo == null) {
                operatorNo = "";
            }
            if (operTime == null) {
                operTime = "";
            }
            if (workId == null) {
                workId = "";
            }
            if (openType == null) {
                openType = "";
            }
            if (keyId == null) {
                keyId = "";
            }

            if (lockId == null) {
                lockId = "";
            }
            params.put("lockId", lockId);
            params.put("lockNo", lockNo);
            params.put("operatorNo", operatorNo);
            params.put("operTime", AppUtils.toServerTime(operTime));
            params.put("workId", workId);
            params.put("openType", openType);
            params.put("keyId", keyId);
            params.put("lng", String.valueOf(log.getLng()));
            params.put("alt", String.valueOf(log.getAlt()));
            params.put("lat", String.valueOf(log.getLat()));
            // Battery is sent only when it is known and positive. A null or 0 reading leaves the
            // key out.
            if (log.getBattery() != null && log.getBattery() > 0) {
                params.put("battery", String.valueOf(log.getBattery()));
            }

            // Only operation type 1 carries a reason; other types send their number alone.
            if (log.getOperType() == 1) {
                params.put("operType", "1");
                params.put("reason", log.getReason());
            } else {
                params.put("operType", String.valueOf(log.getOperType()));
            }

            JsonQueryInfo query = null;
            try {
                // Request id 70225 is the same id procMsg tests to recognise the reply to this
                // upload.
                query = NetworkUtil.buildQuery(70225, params, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
            procJson(query);
        }
    }

    /** 同步本地日志信息*/
    private void syncPendingLogs() {
        List<LogInfo> logs = dataManager.getPendingOperateLogs();
        unUploadedLogs = new ArrayList<LogInfo>();
        // The cursor restarts here because the queue is rebuilt from the database on every sync.
        uploadIndex = 0;
        if (logs.size() != 0) {
            for (LogInfo log : logs) {
                // Only logs with state 0 are queued; the list from the database may hold logs in
                // other states.
                if (log.getState() == 0) {
                    unUploadedLogs.add(log);
                }
            }
        }
        if (unUploadedLogs.size() != 0) {
            // The first request is sent before the progress display is opened with the total
            // count. Later replies update that display with the current index.
            uploadLogs(unUploadedLogs);
            AppUtils.showUploadProgress(this, unUploadedLogs.size());
        } else {
            // Nothing to send, so the pull-to-refresh spinner is stopped right away.
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    /** 加载日志信息*/
    private void loadLogs() {
        String msg = "";
        if (todayFilter != null) {
            msg = getString(R.string.title_log_today);
            if (displayLogs.size() != 0) {
                displayLogs.clear();
            }
            // Each period branch fetches all of the operator's logs again. It keeps only those in
            // the same day, week or month as the adjusted current time.
            logs = dataManager.getOperateLogsByOperatorId(operatorId);
            for (LogInfo log : logs) {
                boolean isToday = AppUtils.isSameDay(log.getOperTime()
                        .getTime(), StringUtils2.getAdjustedTimeMillis());
                if (isToday) {
                    displayLogs.add(log);
                }
            }
        } else if (weekFilter != null) {
            msg = getString(R.string.title_log_week);
            if (displayLogs.size() != 0) {
                displayLogs.clear();
            }
            logs = dataManager.getOperateLogsByOperatorId(operatorId);
            for (LogInfo log : logs) {
                boolean isWeek = AppUtils.isSameWeek(log.getOperTime()
                        .getTime(), StringUtils2.getAdjustedTimeMillis());
                if (isWeek) {
                    displayLogs.add(log);
                }
            }
        } else if (monthFilter != null) {
            msg = getString(R.string.title_log_month);
            if (displayLogs.size() != 0) {
                displayLogs.clear();
            }
            logs = dataManager.getOperateLogsByOperatorId(operatorId);
            for (LogInfo log : logs) {
                boolean isMonth = AppUtils.isSameMonth(log.getOperTime()
                        .getTime(), StringUtils2.getAdjustedTimeMillis());
                if (isMonth) {
                    displayLogs.add(log);
                }
            }
        } else if (moreFilter != null) {
            msg = getString(R.string.title_log_more);
            if (displayLogs.size() != 0) {
                displayLogs.clear();
            }
            // Unlike the other branches, this one lists logs belonging to operators other than the
            // current one.
            logs = dataManager.getOperateLogsExcludingOperator(operatorId);
            for (LogInfo log : logs) {
                // 结果未使用,全部日志都会显示
                AppUtils.isSameMonth(log.getOperTime()
                        .getTime(), StringUtils2.getAdjustedTimeMillis());
                displayLogs.add(log);
            }
        } else if (allFilter != null) {
            msg = getString(R.string.title_log_all);
            if (displayLogs.size() != 0) {
                displayLogs.clear();
            }
            // This branch replaces the displayLogs reference with the query result instead of
            // filling the cleared list.
            displayLogs = dataManager.getOperateLogsByOperatorId(operatorId);
        }
        // With no filter extra present, msg stays empty, displayLogs keeps its previous contents
        // and the toolbar title is blank.
        MessageUtils.setupToolbar(this, msg, -1, true);
        adapter.setData(displayLogs);
        updateEmptyState();

        AppUtils.dismissLoading();
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        // With a live network and a valid session, the sync starts at once. Otherwise, if the user
        // has not logged out, a login broadcast is sent and the session is checked again after one
        // second before syncing.
        if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(dataManager)) {
            syncPendingLogs();
        } else if (AppUtils.isNetworkAvailable() && !AppUtils.isLoggedOut(dataManager)) {
            Intent service = new Intent("www.quaroren.com.login_service");
            sendBroadcast(service);
            ZimaApplication.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppUtils.isNetworkAvailable()) {
                        if (!AppUtils.isSessionInvalid(dataManager)) {
                            syncPendingLogs();
                        }
                    }
                }
            }, 1000);
        }

        // Watchdog fired 15 seconds after every refresh. If the spinner is still running, an error
        // toast is shown, and both the spinner and the loading indicator are cleared either way.
        ZimaApplication.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshLayout.isRefreshing()) {
                    MessageUtils.showToastText(0, getString(R.string.errors));
                }
                refreshLayout.setRefreshing(false);
                AppUtils.dismissLoading();
            }
        }, 15000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_log);
        // 标题
        MessageUtils.setupToolbar(this, getString(R.string.title_my_log), -1, true);
        loadArguments();
        initViews();
        loadLogs();
    }


    @Override
    public boolean procMsg(Message msg) {
        int msgID = msg.what;
        if (msgID == 70225) {
            RetInfo ret = (RetInfo) msg.obj;
            if (ret == null) {
                // A null result returns false directly, without passing the message to the base
                // class.
                return false;
            }
            // A non-zero ret shows the server text and does not advance the index, so the upload
            // chain stops at this log.
            if (ret.ret != 0) {
                MessageUtils.showToastText(3, (String) ret.object);
            } else {
                // Mark first, then advance. uploadLogs reads the new index, so the next log is
                // sent, or the finish branch runs after the last one.
                dataManager.markOperateLogUploaded(unUploadedLogs.get(uploadIndex));
                uploadIndex++;
                uploadLogs(unUploadedLogs);
                AppUtils.updateUploadProgress(this, uploadIndex);
            }
        }
        return super.procMsg(msg);
    }

    @Override
    public void preProcMsg(Message msg) {
        super.preProcMsg(msg);
        int msgID = msg.arg1;
        // Codes 0, 2 and 9 leave the loading indicator up; any other code hides it.
        if (msgID != 0 && msgID != 2 && msgID != 9) {
            AppUtils.dismissLoading();
        }

        // Code 9 advances the upload chain in the same way as a successful 70225 reply.
        if (msg.arg1 == 9) {
            dataManager.markOperateLogUploaded(unUploadedLogs.get(uploadIndex));
            uploadIndex++;
            uploadLogs(unUploadedLogs);
            AppUtils.updateUploadProgress(this, uploadIndex);
        }
        if (msg.arg1 == 2) {
            RetInfo ret = (RetInfo) msg.obj;
            try {
                // 详情含idx_oper_log时同样把该条记为已上传并继续下一条
                if (ret.detail.contains("idx_oper_log")) {
                    dataManager.markOperateLogUploaded(unUploadedLogs.get(uploadIndex));
                    uploadIndex++;
                    uploadLogs(unUploadedLogs);
                    AppUtils.updateUploadProgress(this, uploadIndex);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
