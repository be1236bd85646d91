/*
 * Lets the user pick stations and devices and submits one work sheet per checked device. Stations
 * come from the local database for companies of type 0. If none are stored, one server query per
 * company is sent and the replies are saved and shown. Queries go out through procJson, and
 * procMsg handles each reply by its msg.what code. The upload runs as a chain: the OK click
 * collects checked Device2 items into selectedDevices, and uploadNextDevice submits the one at
 * taskIndex. Each reply with code 34 advances taskIndex and calls uploadNextDevice again until the
 * list is used up. The form is then reset, a sync query is sent and the activity finishes. The
 * stations list is both the station adapter's data and the filter result, and deviceItems backs
 * the device strip.
 */
package com.quaroren.zima;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.quaroren.zima.adapter.StationAdapter;
import com.quaroren.zima.data.entity.Company;
import com.quaroren.zima.data.entity.Device;
import com.quaroren.zima.data.entity.Device2;
import com.quaroren.zima.data.entity.ImgFile;
import com.quaroren.zima.data.entity.JsonQueryInfo;
import com.quaroren.zima.data.entity.RetData;
import com.quaroren.zima.data.entity.RetInfo;
import com.quaroren.zima.data.entity.Station;
import com.quaroren.zima.data.entity.Station2;
import com.quaroren.zima.data.entity.WorkSheel;
import com.quaroren.zima.LocalDatabase;
import com.quaroren.zima.tools.BackgroundExecutor;
import com.quaroren.zima.tools.DateTimePickerDialogHelper;
import com.quaroren.zima.tools.SharedPreferencesTools;
import com.quaroren.zima.tools.TaskNotifier;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zima.util.NetworkUtil;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zima.util.ZL;
import com.quaroren.zimaemnew.R;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddTaskActivity extends ZimaBaseActivity implements View.OnClickListener {
    /**
     * Computed once, when the activity instance is built, and passed as the initial value to the
     * start-time picker, so it does not move on while the screen stays open.
     */
    private String defaultStartTime = DateTimePickerDialogHelper.formatMinutesBefore(2);
    /**
     * Initial value handed to the end-time picker and, like the start default, fixed at
     * construction time.
     */
    private String defaultEndTime = DateTimePickerDialogHelper.formatTomorrow();
    private Dialog progressDialog;
    /**
     * Starts empty; String.contains("") is true, so before any search every station with a name
     * passes the filter.
     */
    private CharSequence searchQuery = "";
    /**
     * When true, station loading reads every station in the local database instead of querying per
     * company number.
     */
    boolean allCompanies = false;
    private ListView stationList;
    private StationAdapter stationAdapter;
    private DeviceAdapter deviceAdapter;
    private RecyclerView deviceRecycler;
    /**
     * Company numbers of companies whose type is 0, filled in onCreate; station loading and server
     * station requests use only these.
     */
    private List<String> companyNo_s;
    /**
     * Backing list of stationAdapter. It is always rebuilt in place with clear/addAll so the
     * adapter keeps the same list reference.
     */
    private List<Station2> stations = new ArrayList<Station2>();
    /**
     * Scratch list used while filtering, whose contents are then copied back into stations.
     */
    private List<Station2> filteredStations = new ArrayList<Station2>();
    /**
     * Set when a station row is tapped; the device reply keeps only devices whose station number
     * matches this station.
     */
    private Station2 selectedStation;
    private List<Device> stationDevices = new ArrayList<Device>();
    /**
     * Backing list of DeviceAdapter; each entry pairs a device with a checked flag that the user
     * toggles by tapping.
     */
    private List<Device2> deviceItems = new ArrayList<Device2>();
    /**
     * Checked devices to upload, in order; taskIndex points at the one currently being submitted.
     */
    private List<Device> selectedDevices = new ArrayList<Device>();
    private AppCompatEditText whyEdit;
    private RelativeLayout whyLayout;
    private AppCompatEditText startTimeEdit;
    private RelativeLayout startTimeLayout;
    private AppCompatEditText endTimeEdit;
    private RelativeLayout endTimeLayout;
    private Button okButton;
    protected LocalDatabase dbHelper;
    /**
     * Denominator of the progress percentage, set from the selected device count in
     * showUploadProgress.
     */
    int totalDevices = 0;
    /**
     * Index of the device whose work sheet is in flight; it advances only when a non-null reply
     * with code 34 arrives.
     */
    private int taskIndex;
    private int whyIndex;
    private EditText customWhyEdit;
    /**
     * A new id is made per submitted sheet and shared by the sheet uid, the image entry's sheet
     * uid and its file name.
     */
    private String taskUid;
    /**
     * One station request goes out per company, so this flag lets only the first reply clear the
     * local station table and later replies add to it.
     */
    private boolean stationTableCleared = false;

    /**
     * Sends query 26 for one company; procMsg's branch for what 26 saves the returned stations and
     * adds them to the list.
     */
    private void requestStations(String companyNo) {
        Map<String,String> map=new HashMap<String,String>();
        map.put("companyNo",companyNo);
        JsonQueryInfo jsonQueryInfo=NetworkUtil.buildQuery(26,map,"");
        procJson(jsonQueryInfo);
    }

    /**
     * Integer percentage from double arithmetic: with 3 devices, i = 1 gives 100.0 * 1 / 3 = 33.3,
     * cast to 33, and i = 3 gives 100.
     */
    private void updateProgress(int i) {
        MessageUtils.updateCircleProgress(AddTaskActivity.this, progressDialog, (int) (100.0 * i / totalDevices));
    }

    /**
     * The task notification is updated from the database off the UI thread, and finish is posted
     * back to the UI thread so the activity closes only after that update returns.
     */
    private void finishAfterCleanup() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                TaskNotifier.updateTaskNotification(dbHelper);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Sends query 17190 with a fixed filter value; the 17190 branch of procMsg saves the returned
     * data and then finishes the activity.
     */
    private void requestDeviceSync() {
        String deviceHash="0000000011000000";
        Map<String,String> map=new HashMap<String,String>();
        map.put("filter",deviceHash);
        JsonQueryInfo jsonQueryInfo=NetworkUtil.buildQuery(17190,map,"");
        procJson(jsonQueryInfo);
    }

    /**
     * Linear search for an exact match. When nothing matches it returns the last index, so a
     * custom typed reason, or empty text, preselects the last entry: for 4 entries and "abc" the
     * result is 3.
     */
    private int findIndexOf(String[] array, String target) {
        int i = 0;
        while (i < array.length) {
            if (array[i].equals(target)) {
                return i;
            }
            i++;
        }
        return array.length - 1;
    }

    /**
     * Each edit field and its surrounding layout share the activity as click listener, and onClick
     * treats both ids of a pair alike.
     */
    private void initViews() {
        stationList = (ListView) findViewById(R.id.lv);
        stationAdapter = new StationAdapter(this, dbHelper, stations);
        stationList.setAdapter(stationAdapter);
        stationList.setOnItemClickListener(new StationClickListener());
        whyEdit = (AppCompatEditText) findViewById(R.id.addtask_why);
        whyEdit.setOnClickListener(this);
        whyLayout = (RelativeLayout) findViewById(R.id.addtask_why_rl);
        whyLayout.setOnClickListener(this);
        startTimeEdit = (AppCompatEditText) findViewById(R.id.addtask_start_time);
        startTimeEdit.setOnClickListener(this);
        startTimeLayout = (RelativeLayout) findViewById(R.id.addtask_start_time_rl);
        startTimeLayout.setOnClickListener(this);
        endTimeEdit = (AppCompatEditText) findViewById(R.id.addtask_end_time);
        endTimeEdit.setOnClickListener(this);
        endTimeLayout = (RelativeLayout) findViewById(R.id.addtask_end_time_rl);
        endTimeLayout.setOnClickListener(this);
        okButton = (Button) findViewById(R.id.ok);
        okButton.setOnClickListener(this);
        deviceRecycler = (RecyclerView) findViewById(R.id.recycle_view);
        // Item changes do not change the recycler's own size, so RecyclerView can skip relayout of
        // the parent.
        deviceRecycler.setHasFixedSize(true);
        // One row laid out horizontally, so device buttons scroll sideways.
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
        deviceRecycler.setLayoutManager(manager);
        deviceAdapter = new DeviceAdapter();
        deviceRecycler.setAdapter(deviceAdapter);
    }

    /**
     * Each call either submits the device at taskIndex or, once the index is past the end, wraps
     * up the whole upload.
     */
    private void uploadNextDevice() {
        // Reached after the last reply: with 3 devices, taskIndex 3 shows 100% and then clears the
        // device items, the selection and the form.
        if (taskIndex >= selectedDevices.size()) {
            updateProgress(taskIndex);
            deviceItems.clear();
            selectedDevices.clear();
            selectedStation = null;
            deviceAdapter.notifyDataSetChanged();
            for (Station2 station : stations) {
                station.setChecked(false);
            }
            stationAdapter.notifyDataSetChanged();
            whyEdit.setText("");
            startTimeEdit.setText("");
            endTimeEdit.setText("");
            MessageUtils.showToastText(0, getString(R.string.em_upfinish));
            // The sync query and the cleanup finish both start here; the sync reply also ends in
            // finishAfterCleanup.
            requestDeviceSync();
            finishAfterCleanup();
        } else if (taskIndex < selectedDevices.size()) {
            Device device = selectedDevices.get(taskIndex);
            updateProgress(taskIndex);
            submitTask(device);
        }
    }

    /**
     * Rebuilds stations from the database for the current companies, then keeps those whose name,
     * station number or abbreviation contains the search text, ignoring case.
     */
    private void filterStations() {
        // Both lists are emptied first so repeated keystrokes do not pile up old results.
        stations.clear();
        filteredStations.clear();
        if (companyNo_s != null && companyNo_s.size() != 0) {
            if (allCompanies) {
                List<Station> dbStations = dbHelper.getStations();
                for (Station station : dbStations) {
                    Station2 station2 = new Station2(station);
                    stations.add(station2);
                }
            } else {
                for (String companyNo : companyNo_s) {
                    List<Station> dbStations = dbHelper.getStationsByCompany(companyNo);
                    for (Station station : dbStations) {
                        Station2 station2 = new Station2(station);
                        stations.add(station2);
                    }
                }
            }
        }
        if (stations.size() > 0) {
            filteredStations.clear();
            for (Station2 station : stations) {
                Station station1 = station.getStation();
                // Entries without a wrapped Station are skipped.
                if (station1 == null) continue;
                // Case-insensitive substring match: query "ab" keeps a station named "Lab 1" or
                // one whose abbreviation contains "AB".
                if (station1.getStationName().toUpperCase().contains(searchQuery.toString().toUpperCase()) ||
                        (station1.getSno() != null && station1.getSno().toUpperCase().contains(searchQuery.toString().toUpperCase())) ||
                        (station1.getStationAb() != null && station1.getStationAb().toUpperCase().contains(searchQuery.toString().toUpperCase())))
                    filteredStations.add(station);
            }
            // Copied back into the same list object so stationAdapter, which holds that reference,
            // shows the filtered result.
            stations.clear();
            stations.addAll(filteredStations);
            stationAdapter.notifyDataSetChanged();
        } else {
            // No stored stations: ask the server per company. Replies are filtered with the
            // current query in procMsg.
            if (companyNo_s != null && companyNo_s.size() != 0) {
                for (String companyNo : companyNo_s) {
                    requestStations(companyNo);
                }
            }
        }
    }

    /**
     * Same loading as filterStations but with no text filter. It does not clear stations first, so
     * it adds to whatever the list holds; it is still empty when onCreate calls it directly.
     */
    private void refreshStations() {
        if (companyNo_s != null && companyNo_s.size() != 0) {
            if (allCompanies) {
                List<Station> dbStations = dbHelper.getStations();
                for (Station station : dbStations) {
                    Station2 station2 = new Station2(station);
                    stations.add(station2);
                }
            } else {
                for (String companyNo : companyNo_s) {
                    List<Station> dbStations = dbHelper.getStationsByCompany(companyNo);
                    for (Station station : dbStations) {
                        Station2 station2 = new Station2(station);
                        stations.add(station2);
                    }
                }
            }
        }
        // Every station is copied through filteredStations and back, so the list keeps its
        // contents and the adapter is refreshed.
        if (stations.size() > 0) {
            filteredStations.clear();
            for (Station2 station : stations) {
                filteredStations.add(station);
            }
            stations.clear();
            stations.addAll(filteredStations);
            stationAdapter.notifyDataSetChanged();
        } else {
            if (companyNo_s != null && companyNo_s.size() != 0) {
                for (String companyNo : companyNo_s) {
                    requestStations(companyNo);
                }
            }
        }
    }

    /**
     * The dialog is created once and reused on later uploads. totalDevices is taken from the list,
     * or keeps its old value if the list is null.
     */
    private void showUploadProgress(Context context, List<Device> deviceList) {
        if (deviceList != null) this.totalDevices = deviceList.size();
        if (this.progressDialog == null) {
            this.progressDialog = new Dialog(context, R.style.progress_dialog);
            this.progressDialog.setContentView(R.layout.dialog);
        }
        MessageUtils.showCircleLoading(context, this.progressDialog, getString(R.string.uploading), this.totalDevices);
    }

    /**
     * Builds a WorkSheel for one device and sends it as query 34. The reason and times come from
     * the form, so they are the same for every device in one upload.
     */
    private void submitTask(Device device) {
        Map<String,String> map=new HashMap<String,String>();
        WorkSheel ws = new WorkSheel();
        taskUid = StringUtils2.generateUuid();
        String startTime = startTimeEdit.getText().toString().trim();
        String endTime = endTimeEdit.getText().toString().trim();
        String why = whyEdit.getText().toString().trim();
        ws.setUid(taskUid);
        ws.setCompanyNo(device.getCompanyNo());
        ws.setStationNo(device.getStationNo());
        ws.setDeviceNo(device.getDeviceNo());
        ws.setContent(why);
        Date date = new Date();
        Timestamp timestamp = new Timestamp(date.getTime());
        // Times are parsed from the edit text strings by AppUtils.toTimestamp before the empty
        // check below.
        ws.setStarttime(AppUtils.toTimestamp(startTime));
        ws.setEndtime(AppUtils.toTimestamp(endTime));
        // Each sheet carries one image entry of type 0, named after the sheet uid with a .jpg
        // suffix and tagged with the device number.
        List<ImgFile> files = new ArrayList<ImgFile>();
        ImgFile file = new ImgFile();
        file.setSheeluid(taskUid);
        file.setFiletype(0);
        file.setFilename(taskUid+ ".jpg");
        file.setLockno(device.getDeviceNo());
        files.add(file);
        ws.setImgFiles(files);
        // Non-short-circuit OR, so all three checks run. On any missing field each gap gets its
        // own toast, the dialog closes and the chain stops without advancing taskIndex.
        if (startTime.isEmpty() | endTime.isEmpty() | why.isEmpty()) {
            if (startTime.isEmpty()) MessageUtils.showToastText(0,getString(R.string.nostarttime));
            if (endTime.isEmpty()) MessageUtils.showToastText(0,getString(R.string.noendtime));
            if (why.isEmpty()) MessageUtils.showToastText(0,getString(R.string.nowhy));
            dismissProgress();
            return;
        }
        // Empty parameter map; queryType 1 with obj set to the sheet sends the sheet itself as the
        // payload, and the reply comes back as what 34.
        JsonQueryInfo jsonQueryInfo=NetworkUtil.buildQuery(34,map,"");
        jsonQueryInfo.queryType=1;
        jsonQueryInfo.obj=ws;
        procJson(jsonQueryInfo);
    }

    @Override
    public void onClick(View v) {
        DateTimePickerDialogHelper dateTimePickerDialogHelper;
        AppCompatEditText editText;
		// Dispatches on the tapped view's id; an edit field and its layout share a case.
		switch (v.getId()) {
            case R.id.addtask_why:
            case R.id.addtask_why_rl:
                // The last entry stands for a free-text reason, and the first is the fallback when
                // the user cancels with an empty field.
                final String[] why = new String[]{getString(R.string.add_task_maintenance), getString(R.string.add_task_patrol), getString(R.string.add_task_install), getString(R.string.add_task_ohter)};
                whyIndex = 0;
                // Preselects the entry matching the current text; text that matches none, such as
                // a custom reason, selects the last entry.
                whyIndex = findIndexOf(why, whyEdit.getText().toString().trim());
                final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                builder.setCancelable(false);
                builder.setSingleChoiceItems(why, whyIndex, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        whyIndex = which;
                        // A fixed reason is written straight into the field; the last entry
                        // instead opens the input dialog below.
                        if (whyIndex != -1 && whyIndex != why.length - 1) {
                            whyEdit.setText(why[whyIndex]);
                        }
                        dialog.dismiss();
                        // the last entry lets the user type a custom reason
                        if (whyIndex == why.length - 1) {
                            customWhyEdit = new AppCompatEditText(builder.getContext());
                            customWhyEdit.setGravity(Gravity.CENTER);
                            // The input starts with the current reason, and the cursor is placed
                            // at its end.
                            customWhyEdit.setText(whyEdit.getText().toString().trim());
                            customWhyEdit.setSelection(customWhyEdit.getText().length());
                            AlertDialog.Builder customBuilder = new AlertDialog.Builder(AddTaskActivity.this,R.style.AlertDialogTheme);
                            customBuilder.setCancelable(false);
                            customBuilder.setTitle(R.string.input);
                            customBuilder.setView(customWhyEdit);
                            customBuilder.setPositiveButton(R.string.ok_1, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface customDialog, int button) {
                                    whyEdit.setText(customWhyEdit.getText().toString().trim());
                                    dialog.dismiss();
                                }
                            });

                            customBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface customDialog, int button) {
                                    // Cancelling the custom input leaves an existing reason alone
                                    // and fills an empty field with the first option.
                                    if (whyEdit.getText().toString().isEmpty()) whyEdit.setText(why[0]);
                                    whyIndex = 0;
                                    dialog.dismiss();
                                }
                            });

                            customBuilder.show();
                        }
                    }
                });
                // Cancelling the list applies the same fallback: an empty field gets the first
                // option.
                builder.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (whyEdit.getText().toString().isEmpty()) whyEdit.setText(why[0]);
                        whyIndex = 0;
                    }
                });
                builder.show();
                break;
            case R.id.addtask_start_time:
            case R.id.addtask_start_time_rl:
                // The picker is seeded with the default start time and given startTimeEdit to show
                // the choice in.
                dateTimePickerDialogHelper = new DateTimePickerDialogHelper(this,defaultStartTime);
                editText = startTimeEdit;
                dateTimePickerDialogHelper.showDialog(editText);
                break;
            case R.id.addtask_end_time:
            case R.id.addtask_end_time_rl:
                dateTimePickerDialogHelper = new DateTimePickerDialogHelper(this, defaultEndTime);
                editText = endTimeEdit;
                dateTimePickerDialogHelper.showDialog(editText);
                break;
            // Starts an upload: resets the selection and index, then collects checked devices only
            // if online with a valid session.
            case R.id.ok:
                selectedDevices.clear();
                taskIndex = 0;
                if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(dbHelper)) {
                    if (deviceItems.size() > 0) {
                        for (Device2 device : deviceItems) {
                            if (device.isChecked()) {
                                Device d = device.getDevice();
                                if (d != null) selectedDevices.add(d);
                            }
                        }
                    }
                    // With nothing checked the user gets a toast and no dialog or request is
                    // started.
                    if (selectedDevices.size() <= 0) {
                        MessageUtils.showToastText(0,getString(R.string.add_task_nodevices));
                        break;
                    }
                    showUploadProgress(this, selectedDevices);
                    uploadNextDevice();
                } else {
                    // Online and not logged out but with an invalid session: a login broadcast
                    // goes out and the same collection is retried once after 1000 ms. Offline taps
                    // do nothing.
                    if (AppUtils.isNetworkAvailable() && !AppUtils.isLoggedOut(dbHelper)) {
                        Intent intent = new Intent("www.quaroren.com.login_service");
                        sendBroadcast(intent);
                        // The retry checks network and session again and does nothing if the
                        // session is still invalid.
                        ZimaApplication.getMainHandler().postDelayed(new Runnable() {
                            public void run() {
                                if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(dbHelper)) {
                                    if (deviceItems.size() > 0) {
                                        for (Device2 device : deviceItems) {
                                            if (device.isChecked()) {
                                                Device d = device.getDevice();
                                                if (d != null) selectedDevices.add(d);
                                            }
                                        }
                                    }
                                    if (selectedDevices.size() <= 0) {
                                        MessageUtils.showToastText(0,getString(R.string.add_task_nodevices));
                                    } else {
                                        showUploadProgress(AddTaskActivity.this, selectedDevices);
                                        uploadNextDevice();
                                    }
                                }
                            }
                        }, 1000);
                    }
                }
                break;
        }
    }

    /**
     * Loads companies, builds the type-0 company list, sets up views and the toolbar, then loads
     * stations according to network and login state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_task_add);
        dbHelper = LocalDatabase.getInstance(this);
        List<Company> companies = dbHelper.getCompanies();

        companyNo_s = new ArrayList<String>();
        if (companies != null && companies.size() > 0) {
            for (Company company : companies) {
                if (company.getType().shortValue() == 0) {
                    String companyno = company.getCompanyno();
                    companyNo_s.add(companyno);
                }
            }
        }
        initViews();
        MessageUtils.setupToolbar(this, getString(R.string.title_add_task), -1, true);
        try {
            // Stations load at once unless the device is online, not logged out and the session is
            // invalid; only that case sends a login broadcast and reloads 1000 ms later if the
            // session became valid.
            if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(dbHelper) || !AppUtils.isNetworkAvailable() || AppUtils.isLoggedOut(dbHelper)) {
                refreshStations();
            } else {
                Intent intent = new Intent("www.quaroren.com.login_service");
                sendBroadcast(intent);
                ZimaApplication.getMainHandler().postDelayed(new Runnable() {
                    public void run() {
                        if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(dbHelper)) {
                            refreshStations();
                        }
                    }
                }, 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // User type 4 gets a different button label and an explicitly clickable button.
        if (SharedPreferencesTools.getUserType() == 4) {
            okButton.setText(R.string.ok233);
            okButton.setClickable(true);
        }
        // With no type-0 companies a login broadcast is sent when online and logged in. When
        // logged out, the login screen opens and this activity finishes.
        if (companyNo_s == null || companyNo_s.size() == 0) {
            if (AppUtils.isNetworkAvailable() && !AppUtils.isLoggedOut(dbHelper)) {
                Intent intent1 = new Intent("www.quaroren.com.login_service");
                this.sendBroadcast(intent1);
            }
            if (AppUtils.isLoggedOut(dbHelper)) {
                startActivity(new Intent(this, UserLoginActivity.class));
                MessageUtils.showToastText(0,getString(R.string.caption_no_login));
                finishAfterCleanup();
            }
        }
    }

    /**
     * Each text change and each submit stores the query and re-runs filterStations, which reloads
     * from the database before matching.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = null;
        MenuItem searchItem = menu.findItem(R.id.search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint(getString(R.string.serch_station));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                ZL.logMessage("AddTaskActivity","onQueryTextChange" + newText); //每敲一个字输出一次
                searchQuery = newText;
                filterStations();
                // Returning false leaves SearchView's default handling of the event in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                ZL.logMessage("AddTaskActivity","onQueryTextSubmit" + query); //按下提交时，才输出
                searchQuery = query;
                filterStations();
                return false;
            }

        });

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void preProcMsg(Message msg) {
        super.preProcMsg(msg);
        if (msg.arg1 != 0) {
            dismissProgress();
        }
    }

    @Override
    public boolean procMsg(Message msg) {
        if (msg.what == 25) {
            RetInfo retInfo = (RetInfo) msg.obj;
            if (retInfo != null) {
                ZL.logMessage(AddTaskActivity.class.getSimpleName(),"" + retInfo.toString());
            } else {
                return false;
            }
        }
        if (msg.what == 26) {
            RetInfo retInfo = (RetInfo) msg.obj;
            if (retInfo != null) {
                // The first station reply replaces the local station table; replies for further
                // companies only add, since the flag stays set.
                if (!stationTableCleared) {
                    dbHelper.clearStation();
                    stationTableCleared = true;
                }
                // Each station is both saved locally and appended to the list, and the list is
                // then narrowed by the current search text.
                List<Station> retObject = (List<Station>) retInfo.getObject();
                for (Station station : retObject) {
                    Station2 s = new Station2(station);
                    stations.add(s);
                    dbHelper.saveStation(station);
                }
                filteredStations.clear();
                for (Station2 station : stations) {
                    Station station1 = station.getStation();
                    if (station1 == null) continue;
                    if (station1.getStationName().toUpperCase().contains(searchQuery.toString().toUpperCase()) ||
                            (station1.getSno() != null && station1.getSno().toUpperCase().contains(searchQuery.toString().toUpperCase())) ||
                            (station1.getStationAb() != null && station1.getStationAb().toUpperCase().contains(searchQuery.toString().toUpperCase())))
                        filteredStations.add(station);
                }
                stations.clear();
                stations.addAll(filteredStations);
                stationAdapter.notifyDataSetChanged();
                ZL.logMessage(AddTaskActivity.class.getSimpleName(),"" + retInfo.toString());
            } else {
                return false;
            }
        }
        if (msg.what == 27) {
            RetInfo retInfo = (RetInfo) msg.obj;
            if (retInfo != null) {
                // The device reply replaces the local device table; only devices of the selected
                // station become items, and they start checked.
                dbHelper.clearDevice();
                List<Device> retObject = (List<Device>) retInfo.getObject();
                for (Device device : retObject) {
                    if (device != null) {
                        dbHelper.saveDevice(device);
                        if (selectedStation != null) {
                            Station station = selectedStation.getStation();
                            if (station != null && device.getStationNo().equals(station.getStationNo())) {
                                stationDevices.add(device);
                                Device2 device2 = new Device2(device, true);
                                deviceItems.add(device2);
                            }
                        }
                    }
                }
                deviceAdapter.notifyDataSetChanged();
            } else {
                deviceAdapter.notifyDataSetChanged();
                return false;
            }
        }
        if (msg.what == 30) {
            RetInfo retInfo = (RetInfo) msg.obj;
            if (retInfo == null) {
                return false;
            }
        }
        if (msg.what == 31) {
            RetInfo retInfo = (RetInfo) msg.obj;
            if (retInfo != null) {
                ZL.logMessage(AddTaskActivity.class.getSimpleName(),"" + retInfo.toString());
            } else {
                return false;
            }
        }
        // Reply to a submitted sheet: move to the next device. A null result returns false before
        // taskIndex changes, so the chain stops there.
        if (msg.what == 34) {
            RetInfo retInfo = (RetInfo) msg.obj;
            if (retInfo == null) return false;
            else {
                taskIndex++;
                uploadNextDevice();
            }
        }
        // A non-empty work sheet list replaces the local table; an empty list leaves it untouched.
        if (msg.what == 28) {
            RetInfo retInfo = (RetInfo) msg.obj;
            if (retInfo != null) {
                if (((List) retInfo.object).size() > 0) {
                    dbHelper.clearWorkSheel();
                    for (WorkSheel ws : (List<WorkSheel>) retInfo.getObject()) {
                        dbHelper.saveWorkSheel(ws);
                    }
                }
            } else {
                return false;
            }
        }
        // Sync reply: the data is saved and the activity finishes in the save callback; a null
        // result finishes at once.
        if (msg.what == 17190) {
            RetInfo retInfo = (RetInfo) msg.obj;
            if (retInfo != null) {
                ZL.logMessage("AddTaskActivity",retInfo.toString());
                AppUtils.saveRetData((RetData) retInfo.object, dbHelper, new AppUtils.OnFinishCallback() {
                    @Override
                    public void onFinish() {
                        finishAfterCleanup();
                    }
                });
            }
            else {
                finishAfterCleanup();
                return false;
            }
        }
        return super.procMsg(msg);
    }

    /**
     * Also called from submitTask validation and preProcMsg to close the upload dialog.
     */
    public void dismissProgress() {
        MessageUtils.dismissDialog(progressDialog);
    }

    /**
     * Shows deviceItems in the horizontal strip. A checked item is drawn with the focus background
     * and accent colour, an unchecked one with the normal background and grey.
     */
    private class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {

        /**
         * Overwritten with the name of each item as it is bound.
         */
        private String selectedName;

        class DeviceViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            TextView flagView;

            DeviceViewHolder(View view) {
                super(view);
                nameView = (TextView) view.findViewById(R.id.device_Name);
                flagView = (TextView) view.findViewById(R.id.flag);
                RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.rl);
            }
        }

        @Override
        public int getItemCount() {
            // An empty or null list shows no items.
            if (deviceItems != null) {
                return deviceItems.size();
            }
            return 0;
        }

        @Override
        public void onBindViewHolder(final DeviceViewHolder holder, final int position) {
            if (deviceItems != null) {
                Device device = deviceItems.get(position).getDevice();
                if (device != null) {
                    // The checked flag chooses the look at bind time; taps update the look
                    // directly, without notifying the adapter.
                    selectedName = device.getDevicename();
                    holder.nameView.setText(selectedName);
                    if (deviceItems.get(position).isChecked()) {
                        holder.nameView.setBackgroundResource(R.drawable.btn_seleted_focus);
                        holder.nameView.setTextColor(AppUtils.getColor(AddTaskActivity.this, R.color.colorAccent));
                    } else {
                        holder.nameView.setBackgroundResource(R.drawable.btn_seleted_nomal);
                        holder.nameView.setTextColor(AppUtils.getColor(AddTaskActivity.this, R.color.dark_grey));
                    }
                    String deviceId = device.getDeviceId();
                    // A device with no device id, null or empty, gets a visible not-bound flag;
                    // otherwise the flag is hidden so recycled views do not keep it.
                    if (deviceId == null || deviceId.isEmpty()) {
                        holder.flagView.setText(R.string.device_not_bind);
                        holder.flagView.setVisibility(View.VISIBLE);
                    } else {
                        holder.flagView.setVisibility(View.GONE);
                    }
                    holder.nameView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Uses the position captured at bind time to find the Device2 whose
                            // checked flag is flipped.
                            Device2 device2 = deviceItems.get(position);
                            boolean selected = false;
                            if (device2.isChecked()) {
                                holder.nameView.setBackgroundResource(R.drawable.btn_seleted_nomal);
                                holder.nameView.setTextColor(getResources().getColor(R.color.dark_grey));
                            } else {
                                holder.nameView.setBackgroundResource(R.drawable.btn_seleted_focus);
                                holder.nameView.setTextColor(getResources().getColor(R.color.colorAccent));
                                selected = true;
                            }
                            // The flag set here is what the OK click reads to build
                            // selectedDevices.
                            device2.setChecked(selected);
                        }
                    });
                }
            }
        }

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DeviceViewHolder(LayoutInflater.from(AddTaskActivity.this).inflate(R.layout.list_item_device, parent, false));
        }

    }

    /**
     * Remembers the tapped station, clears every station's checked flag and opens the detail
     * screen with that station's number. A row without a wrapped Station opens nothing.
     */
    private class StationClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            selectedStation = stations.get(position);
            for (Station2 station : stations) {
                station.setChecked(false);
            }
            Intent intent = new Intent(AddTaskActivity.this, AddTaskDetailActivity.class);
            Station station1 = stations.get(position).getStation();
            if (station1 != null) {
                intent.putExtra("station", station1.getStationNo());
                AddTaskActivity.this.startActivity(intent);
            }
        }
    }
}
