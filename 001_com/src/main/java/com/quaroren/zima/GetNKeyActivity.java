/*
 * Shows the user's lock authorizations by loading stored LockAuth rows from the local database and
 * appending a temporary entry for each pending new key that is less than 30 minutes old. On create
 * and on pull-to-refresh, refreshData first shows the local list and then, when the network is up,
 * either requests fresh data with code 17190 or broadcasts a login request and retries once a
 * second later. The reply comes back through procMsg, where the data is saved and the list is
 * rebuilt. The pullRefreshing flag ties the swipe gesture to the completion toast shown after that
 * save.
 */
package com.quaroren.zima;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quaroren.zima.adapter.ClickableRefreshAdapter;
import com.quaroren.zima.data.entity.Device;
import com.quaroren.zima.data.entity.LockAuth;
import com.quaroren.zima.data.entity.NKey;
import com.quaroren.zima.data.entity.NewNKey;
import com.quaroren.zima.data.entity.RetData;
import com.quaroren.zima.data.entity.RetInfo;
import com.quaroren.zima.LocalDatabase;
import com.quaroren.zima.tools.SharedPreferencesTools;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zima.util.NetworkUtil;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zimaemnew.R;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GetNKeyActivity extends ZimaBaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Rows handed to the adapter. Each reload replaces this with a fresh database list, and
     * loadPendingAuths then appends to it, so it must be reassigned before loadPendingAuths runs
     * or entries would pile up.
     */
    private List<LockAuth> authList;
    private List<NKey> nKeys;
    private LinearLayout emptyLayout;
    private SwipeRefreshLayout refreshLayout;
    private LocalDatabase db;
    private ClickableRefreshAdapter adapter;
    /**
     * Set only by onRefresh and cleared in the save callback, so the "loaded" toast appears only
     * after a swipe and not after the load in onCreate.
     */
    private boolean pullRefreshing;

    /**
     * A pending key expires 30 minutes after its stored time (1000 * 60 * 30 = 1,800,000 ms). For
     * example, a key created at 10:00 and checked at 10:20 is shown with the range 10:00 to 10:30,
     * while the same key checked at 10:31 is deleted. Entries with no time are skipped, being
     * neither shown nor deleted. The lock number is empty when the device is not in the database.
     */
    private void loadPendingAuths() {
        List<NewNKey> nKeyList = db.getNewNKeys();
        long now = StringUtils2.getAdjustedTimeMillis();
        for (NewNKey nKey : nKeyList) {
            Timestamp createdAt = nKey.getTime();
            if (createdAt == null) continue;
            long expireTime = createdAt.getTime() + 1000L * 60 * 30;
            Timestamp endDate = new Timestamp(expireTime);
            Device d = db.getDeviceById(nKey.getLockId());
            String lockNo = d != null ? d.getDeviceNo() : "";

            if (expireTime > now) {
                LockAuth tempAuth = new LockAuth();
                tempAuth.setAuthValue1(StringUtils2.formatDateTime(nKey.getTime()));
                tempAuth.setAuthValue2(StringUtils2.formatDateTime(endDate));
                tempAuth.setAuthType(31);
                tempAuth.setState(1);
                tempAuth.setOperId(SharedPreferencesTools.getOperatorNo());
                tempAuth.setLockId(nKey.getLockId());
                tempAuth.setLockNo(lockNo);
                authList.add(tempAuth);
            } else {
                // The delete is keyed by lock id, so this removes the expired row for that lock.
                db.deleteNewNKey(nKey.getLockId());
            }
        }
    }

    private void fetchNKeys() {
        if (AppUtils.isLoggedOut(db)) {
            MessageUtils.showToastText(3, getString(R.string.info_login_first));
            return;
        }
        requestNKeys("00000000111110000000");
    }

    /**
     * procJson sends the request, and the reply reaches procMsg as a message whose what is 17190.
     */
    private void requestNKeys(String pfilter) {
        Map<String, String> map = new HashMap<>();
        map.put("filter", pfilter);
        procJson(NetworkUtil.buildQuery(17190, map, ""));
    }

    /**
     * The list is rebuilt from local data before the loading dialog appears, so stored rows show
     * at once. Every branch that does not fetch calls reloadList, which also dismisses that
     * dialog.
     */
    private void refreshData() {
        reloadList();
        AppUtils.showLoading(this, R.string.loading);
        if (AppUtils.isNetworkAvailable()) {
            if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(db)) {
                fetchNKeys();
            } else if (AppUtils.isNetworkAvailable() && !AppUtils.isLoggedOut(db)) {
                sendBroadcast(new Intent("www.quaroren.com.login_service"));

                // This is the single retry after the login broadcast, run on the main handler
                // after 1000 ms. If the session is still invalid, it falls back to the local list.
                ZimaApplication.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(db)) {
                            fetchNKeys();
                        } else {
                            reloadList();
                        }
                    }
                }, 1000);
            } else {
                reloadList();
            }
        } else {
            reloadList();
        }
    }

    private void initViews() {
        emptyLayout = (LinearLayout) findViewById(R.id.ll1);
        emptyLayout.setVisibility(View.INVISIBLE);

        ListView listView = (ListView) findViewById(R.id.listView);

        // The adapter starts with nKeys, and reloadList and preProcMsg later replace its contents
        // through setData.
        adapter = new ClickableRefreshAdapter(nKeys, listView, this);
        listView.setAdapter(adapter);
        updateEmptyView();

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_light, android.R.color.holo_red_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);
    }

    private void updateEmptyView() {
        // While authList is still null before the first load, the empty view stays hidden. It is
        // shown only for a loaded list with zero rows.
        boolean empty = authList != null && authList.size() == 0;
        emptyLayout.setVisibility(empty ? View.VISIBLE: View.INVISIBLE);
    }


    // 更新列表
    private void reloadList() {
        // 关闭等待框
        AppUtils.dismissLoading();
        authList = db.getLockAuths();
        loadPendingAuths();
        adapter.setData(authList);
        // This stops the spinner, but pullRefreshing stays set so the save callback in procMsg can
        // still show its toast.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        updateEmptyView();
    }

    @Override
    public void onRefresh() {
        // The flag must be set before refreshData starts the request, so the later callback sees
        // it.
        pullRefreshing = true;
        refreshData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_nkey);
        initViews();
        // db is assigned after initViews, which does not use it, and before refreshData, which
        // does.
        db = LocalDatabase.getInstance(this);
        refreshData();
        MessageUtils.setupToolbar(this, getString(R.string.title_auth_my), -1, true);
    }

    @Override
    public void preProcMsg(Message msg) {
        super.preProcMsg(msg);
        // A nonzero arg1 rebuilds the list from local data the same way reloadList does, but
        // leaves the swipe spinner alone.
        if (msg.arg1 != 0) {
            // 关闭等待框
            AppUtils.dismissLoading();
            authList = db.getLockAuths();
            loadPendingAuths();
            adapter.setData(authList);
            updateEmptyView();
        }
    }

    @Override
    public boolean procMsg(Message msg) {
        if (msg.what == 17190) {
            RetInfo retData = (RetInfo) msg.obj;
            // With a null result, only the loading dialog is closed, and false is returned without
            // passing the message to the base class.
            if (retData == null) {
                // 关闭等待框
                AppUtils.dismissLoading();
                return false;
            }

            // The returned data is saved first, and the list is rebuilt only in onFinish, so the
            // UI reads the rows that were just written.
            AppUtils.saveRetData((RetData) retData.object, db, new AppUtils.OnFinishCallback() {
                @Override
                public void onFinish() {
                    reloadList();
                    if (pullRefreshing) {
                        pullRefreshing = false;
                        refreshLayout.setRefreshing(false);
                        MessageUtils.showToastText(0,
                                getString(R.string.dataloadedcompleted));
                    }
                    // 关闭等待框
                    AppUtils.dismissLoading();
                }
            });
        }
        // Every other message, and a non-null 17190 reply, also goes on to the base class handler.
        return super.procMsg(msg);
    }
}
