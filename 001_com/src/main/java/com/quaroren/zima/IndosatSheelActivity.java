package com.quaroren.zima;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quaroren.zima.adapter.StationAdapter;
import com.quaroren.zima.data.entity.Company;
import com.quaroren.zima.data.entity.JsonQueryInfo;
import com.quaroren.zima.data.entity.RetInfo;
import com.quaroren.zima.data.entity.Station;
import com.quaroren.zima.data.entity.Station2;
import com.quaroren.zima.data.entity.WorkSheel;
import com.quaroren.zima.data.entity.WorkType;
import com.quaroren.zima.tools.DateTimePickerDialogHelper;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zima.util.NetworkUtil;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zimaemnew.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The new work sheet HomeTaskView opens instead of AddTaskActivity when the sheet mode is on
 * (AppUtils.isSheelMode): the station picked from the stations of the user's companies, as AddTaskActivity
 * lists them, and the sheet fields of AddTaskDetailActivity (work type, start, end, notes). Ok sends the
 * sheet to indosat_sheel.do (commMsg 26635) and the server's answer is shown under it, as
 * TelworksheelActivity shows its own.
 */
public class IndosatSheelActivity extends ZimaBaseActivity implements View.OnClickListener {
    private LocalDatabase dbHelper;
    private final List<Station2> stations = new ArrayList<Station2>();
    private StationAdapter stationAdapter;
    private Station selectedStation;
    private EditText workTypeEdit;
    private EditText startTimeEdit;
    private EditText endTimeEdit;
    private EditText notesEdit;
    private TextView resultText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_indosat_sheel);
        MessageUtils.setupToolbar(this, getString(R.string.title_add_task), -1, true);
        dbHelper = LocalDatabase.getInstance(this);
        for (Company company : dbHelper.getCompanies()) {
            if (company.getType().shortValue() == 0) {
                for (Station station : dbHelper.getStationsByCompany(company.getCompanyno())) {
                    stations.add(new Station2(station));
                }
            }
        }
        ListView stationList = (ListView) findViewById(R.id.lv);
        stationAdapter = new StationAdapter(this, dbHelper, stations);
        stationList.setAdapter(stationAdapter);
        stationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for (Station2 station : stations) {
                    station.setChecked(false);
                }
                stations.get(position).setChecked(true);
                selectedStation = stations.get(position).getStation();
                stationAdapter.notifyDataSetChanged();
            }
        });
        workTypeEdit = (EditText) findViewById(R.id.work_type);
        startTimeEdit = (EditText) findViewById(R.id.start_time);
        endTimeEdit = (EditText) findViewById(R.id.end_time);
        notesEdit = (EditText) findViewById(R.id.notes);
        resultText = (TextView) findViewById(R.id.result);
        startTimeEdit.setText(DateTimePickerDialogHelper.formatMinutesAfter(0));
        endTimeEdit.setText(DateTimePickerDialogHelper.formatTomorrow());
        workTypeEdit.setOnClickListener(this);
        startTimeEdit.setOnClickListener(this);
        endTimeEdit.setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
    }

    private void showWorkTypeDialog() {
        final List<String> names = new ArrayList<String>();
        for (WorkType type : dbHelper.getWorkTypes()) {
            if (type.getPlanType() == 0) {
                names.add(type.getTypeName());
            }
        }
        if (names.isEmpty()) {
            return;
        }
        new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        workTypeEdit.setText(names.get(which));
                    }
                }).show();
    }

    private void send() {
        String start = startTimeEdit.getText().toString().trim();
        String end = endTimeEdit.getText().toString().trim();
        String notes = notesEdit.getText().toString().trim();
        WorkType workType = dbHelper.getWorkType(workTypeEdit.getText().toString().trim(), 0);
        if (selectedStation == null) {
            MessageUtils.showToastResource(0, R.string.indosat_sheel_ch_station);
            return;
        }
        if (workType == null) {
            MessageUtils.showToastResource(0, R.string.add_task_detail_ch_type);
            return;
        }
        if (!AppUtils.isTimeRangeValid(start, end)) {
            MessageUtils.showToastResource(0, R.string.add_task_detail_err_time);
            return;
        }
        if (notes.isEmpty()) {
            MessageUtils.showToastResource(0, R.string.add_task_detail_ch_notes);
            return;
        }
        WorkSheel sheet = new WorkSheel();
        sheet.setUid(StringUtils2.generateUuid());
        sheet.setCompanyNo(selectedStation.getCompanyNo());
        sheet.setStationNo(selectedStation.getStationNo());
        sheet.setPlanType(0);
        sheet.setWorkType((int) workType.getType());
        sheet.setContent(notes);
        sheet.setStarttime(AppUtils.toTimestamp(AppUtils.normalizeDateTime(start)));
        sheet.setEndtime(AppUtils.toTimestamp(AppUtils.normalizeDateTime(end)));
        JsonQueryInfo query = NetworkUtil.buildQuery(26635, new HashMap<String, String>(), "");
        query.queryType = 1;
        query.obj = sheet;
        AppUtils.showLoading(this, R.string.uploading);
        procJson(query);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.work_type:
                showWorkTypeDialog();
                break;
            case R.id.start_time:
            case R.id.end_time:
                new DateTimePickerDialogHelper(this, ((EditText) view).getText().toString()).showDialog((EditText) view);
                break;
            case R.id.ok:
                send();
                break;
        }
    }

    @Override
    public void preProcMsg(Message pMsg) {
        super.preProcMsg(pMsg);
        if (0 != pMsg.arg1) {
            AppUtils.dismissLoading();
        }
    }

    @Override
    public boolean procMsg(Message res) {
        if (res.what == 26635) {
            AppUtils.dismissLoading();
            RetInfo rr = (RetInfo) res.obj;
            if (rr != null) {
                resultText.setText(rr.ret == 0 ? String.valueOf(rr.object) : rr.error);
            }
        }
        return true;
    }
}
