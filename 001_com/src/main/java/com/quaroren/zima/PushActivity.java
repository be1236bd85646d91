/*
 * Shows a paged, vertically scrolling list of push log entries, with a header that shows the time
 * of the topmost visible entry. Requests go out through getPushLog, and their replies come back to
 * procMsg by message number: 26624 replaces the whole list, and 26625 appends a page and sets the
 * footer state. When scrolling stops on the last item, the next page is requested unless the
 * footer says there is no more data or a month filter is active. Picking a month from the header
 * button switches to a date-range query and hides the footer. Operator and company lookup data are
 * loaded once in the background and handed to the adapter.
 */
package com.quaroren.zima;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.quaroren.zima.adapter2.BaseRecyclerAdapter;
import com.quaroren.zima.adapter2.PushLogAdapter;
import com.quaroren.zima.data.entity.PushLog;
import com.quaroren.zima.data.entity.RetInfo;
import com.quaroren.zima.tools.BackgroundExecutor;
import com.quaroren.zima.tools.DatePickerDialogHelper;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zima.util.ZL;
import com.quaroren.zimaemnew.R;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PushActivity extends ZimaBaseActivity implements View.OnClickListener {

    /**
     * Page size for paged requests. A reply shorter than this marks the end of the data, and the
     * scroll listener only pages once at least this many logs are held.
     */
    public static int pageSize = 20;
    private PushLogAdapter adapter;
    private com.quaroren.zima.LocalDatabase db;
    private RecyclerView recyclerView;
    private Activity activity;
    private TextView  timeView;
    /**
     * Highest adapter position visible in any span, updated in onScrolled and compared with the
     * item count to detect the end of the list.
     */
    private int lastVisiblePosition;
    private ImageButton headerButton;
    /**
     * Zero-based page counter, advanced on the background thread before each next-page request.
     */
    private int pageIndex = 0;
    /**
     * The same list instance is given to the adapter in onCreate; procMsg changes it and then
     * notifies the adapter.
     */
    private List<PushLog> logs;
    /**
     * Set when a month is picked, after which reaching the end no longer requests pages; nothing
     * in this class resets it.
     */
    private boolean filtering = false;
    private TextView yearMonthView;
    /**
     * Lowest adapter position visible in any span, used to index logs when picking the header
     * time.
     */
    private int firstVisiblePosition;

    @Override
    public boolean procMsg(Message msgref) {
        int intmsgno;
        // The loading indicator is dismissed for every message, before the switch, including
        // numbers this class does not handle.
        AppUtils.dismissLoading();
        intmsgno = msgref.what;
        RetInfo ret;
        List<PushLog> list;

        switch (intmsgno) {
        // Full reload: the current logs are cleared first, so the header time is taken from the
        // first new entry whenever the reply has any entries.
        case 26624:
            ret = (RetInfo) msgref.obj;
            // A null reply returns false without passing the message to the base handler.
            if (ret == null) {
                return false;
            }
            list = (List<PushLog>) ret.object;
            logs.clear();
            if (StringUtils2.isListEmpty(logs) && !StringUtils2.isListEmpty(list)) {
                PushLog log = list.get(0);
                timeView.setText(AppUtils.formatHeaderTime(log.getPushTime()));
            }
            logs.addAll(list);
            adapter.notifyDataSetChanged();
            break;
        // Next-page reply: entries are appended instead of replacing the list, and the header time
        // is set only if nothing was shown before.
        case 26625:
            ret = (RetInfo) msgref.obj;
            if (ret == null) {
                return false;
            }
            list = (List<PushLog>) ret.object;
            if (StringUtils2.isListEmpty(logs) && !StringUtils2.isListEmpty(list)) {
                PushLog log = list.get(0);
                timeView.setText(AppUtils.formatHeaderTime(log.getPushTime()));
            }
            logs.addAll(list);

            // footer state: 0 = more available, 1 = loading, 2 = no more data
            if (StringUtils2.isListEmpty(list)) {
                adapter.setFooterState(2);
                MessageUtils.showContextToastText(activity, "没有更多数据了");
            } else if (list.size() < pageSize) {
                adapter.setFooterState(2);
                MessageUtils.showContextToastText(activity, "上拉加载了" + list.size() + "条数据...");
            } else {
                adapter.setFooterState(0);
                MessageUtils.showContextToastText(activity, "上拉加载了" + list.size() + "条数据...");
            }
            if (!StringUtils2.isListEmpty(list)){
                adapter.appendItems(list);
            }
            break;
        default:
            break;
        }
        return super.procMsg(msgref);
    }

    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // lastVisiblePosition is zero-based, so with 21 adapter items the end is reached
                // when position 20 is visible and scrolling has stopped.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition + 1 == adapter.getItemCount()) {
                    // Paging needs at least one full page already held, a footer not in the
                    // no-more-data state, and no active month filter, so filtered results are
                    // never paged.
                    if (adapter.footerState != 2 && logs.size() >= pageSize && !filtering) {
                        loadNextPage();
                    }
                }
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        || newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // Refreshes the header from the first visible row while idle or dragging. The
                    // bounds check skips positions beyond the list.
                    if (!StringUtils2.isListEmpty(logs) && logs.size() > firstVisiblePosition) {
                        PushLog log = logs.get(firstVisiblePosition);
                        timeView.setText(AppUtils.formatHeaderTime(log.getPushTime()));
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int[] positions;
                StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                // Each span reports its own last position, so the array is sized from the span
                // count. The layout has one span, so the single-value branch normally applies;
                // with more spans, only the first two are compared.
                int[] mLastPositions = new int[layoutManager.getSpanCount()];
                positions = layoutManager.findLastVisibleItemPositions(mLastPositions);

                //get max position
                lastVisiblePosition = positions.length == 1 ? positions[0] : Math.max(positions[0], positions[1]);

                //get min position
                int[] mFirstPositions = new int[layoutManager.getSpanCount()];
                positions = layoutManager.findFirstVisibleItemPositions(mFirstPositions);
                // Same reduction for the first visible position, taking the minimum instead of the
                // maximum.
                firstVisiblePosition = positions.length == 1 ? positions[0] : Math.min(positions[0], positions[1]);
            }
        });
    }

    private void loadData() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Database reads run off the UI thread; the adapter is touched only back on the UI
                // thread through runOnUiThread.
                final List list = db.getOperators();
                final List cs = db.getCompanies();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setLookupData(list, cs);
                    }
                });
            }
        });
    }
    /**
     * Passing true makes createRecyclerView use a vertical layout.
     */
    public RecyclerView setupRecyclerView(Activity context, BaseRecyclerAdapter adapter) {
        return createRecyclerView(context, adapter, true);
    }

    /**
     * initRefresh only chooses the orientation: true gives one vertical span, false one horizontal
     * span. The activity's layout must contain R.id.recycleView.
     */
    public static RecyclerView createRecyclerView(Activity context, BaseRecyclerAdapter adapter, boolean initRefresh) {
        RecyclerView mRecyclerView = context.findViewById(R.id.recycleView);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, initRefresh ? StaggeredGridLayoutManager.VERTICAL : StaggeredGridLayoutManager.HORIZONTAL));
        mRecyclerView.setAdapter(adapter);
        return mRecyclerView;
    }

    private void loadNextPage() {
        // Footer state 2 means no more data, so no request is made.
        if (adapter.footerState == 2) {
            return;
        }
        // The footer shows the loading state and a loading indicator appears; procMsg dismisses
        // the indicator when the reply arrives.
        adapter.setFooterState(1);
        AppUtils.showLoading(activity, R.string.loading);
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Checked again on the background thread. The page index advances only while more
                // data may exist; after the first page (index 0), this requests page 1 with size
                // 20.
                if (adapter.footerState != 2) {
                    pageIndex++;
                }

                getPushLog(pageIndex, pageSize);
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.headerBtn:
            // Opens a year-month picker initialised to the current month, which writes the choice
            // into yearMonthView.
            new DatePickerDialogHelper(activity, AppUtils.getCurrentMonth()).showDialog(yearMonthView, new DatePickerDialogHelper.DateSelectListener() {
                @Override
                public void onDateSelected(String date) {
                    MessageUtils.showContextToastText(activity, date);
                    // Values shorter than six characters are ignored. A yyyy-MM value gets "-01
                    // 00:00:00" appended, which gives the first second of the month as the range
                    // start.
                    if (date != null && date.length() >= 6){
                        String c = date + "-01 00:00:00";
                        Date d = new Date(AppUtils.toTimestamp(c).getTime());
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(d);
                        // getActualMaximum gives the real length of that month, so a 30-day month
                        // ends on day 30 and February follows leap years.
                        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                        SimpleDateFormat dtformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String lastDayOfMonth = dtformat.format(calendar.getTime());
                        // The formatted end keeps the midnight time of the start, so the replace
                        // moves it to the last second of the last day.
                        lastDayOfMonth = lastDayOfMonth.replace("00:00:00", "23:59:59");
                        ZL.logMessage("Start: ", c + " End: " + lastDayOfMonth);
                        // Filter mode disables paging and hides the footer before the date-range
                        // query runs.
                        filtering = true;
                        adapter.hideFooter();
                        AppUtils.showLoading(activity, R.string.loading);
                        getPushLog(c, lastDayOfMonth);
                    }
                }
            });
            break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push);
        activity = this;
        db = com.quaroren.zima.LocalDatabase.getInstance(this);
        int locMsg = R.string.getPushMsg;
        MessageUtils.setupToolbar(this, getString(locMsg), -1, true);

        // logs must exist before the adapter is built and before any reply reaches procMsg.
        logs = new ArrayList<>();
        adapter = new PushLogAdapter(activity, logs);
        recyclerView = setupRecyclerView(activity, adapter);
        timeView = (TextView) findViewById(R.id.headerMsg);
        yearMonthView = (TextView) findViewById(R.id.headerNY);
        headerButton = (ImageButton) findViewById(R.id.headerBtn);
        headerButton.setOnClickListener(this);
        // Lookup data loads alongside the first page request; the adapter gets it whenever the
        // background read finishes.
        loadData();
        setupScrollListener();
        AppUtils.showLoading(activity, R.string.loading);
        // First page request with pageIndex 0; its reply arrives in procMsg.
        getPushLog(pageIndex, pageSize);

    }
}
