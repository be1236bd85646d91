/*
 * Creates work sheets for the devices of one station. The station number comes from the launching
 * intent, and the form is filled from the local database and configuration. The user picks
 * devices, work type, times, notes, person pictures, workers and attachments. OK validates the
 * form and then runs a sequential chain in which each step starts the next from its own callback:
 * the optional attachment upload, the picture uploads unless picMode is "0", one sheet request per
 * checked device, and then a filtered query whose result is saved locally before the screen
 * closes. The steps share picDataList, deviceList, both upload indexes, uploadFilePaths and
 * fileNamePrefix.
 */
package com.quaroren.zima;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.textfield.TextInputLayout;
import com.quaroren.zima.adapter.FileListAdapter;
import com.quaroren.zima.adapter.OperatorFilterAdapter;
import com.quaroren.zima.adapter.WorkUnitFilterAdapter;
import com.quaroren.zima.adapter.WorkerListAdapter;
import com.quaroren.zima.image.CompressCallback;
import com.quaroren.zima.ImageCompressor;
import com.quaroren.zima.data.entity.AddTaskPicData;
import com.quaroren.zima.data.entity.Carrier;
import com.quaroren.zima.data.entity.CentraRet;
import com.quaroren.zima.data.entity.Device;
import com.quaroren.zima.data.entity.Device2;
import com.quaroren.zima.data.entity.EntryWorker;
import com.quaroren.zima.data.entity.ImgFile;
import com.quaroren.zima.data.entity.JsonQueryInfo;
import com.quaroren.zima.data.entity.LoginUser;
import com.quaroren.zima.data.entity.Operator;
import com.quaroren.zima.data.entity.RetData;
import com.quaroren.zima.data.entity.RetInfo;
import com.quaroren.zima.data.entity.Station;
import com.quaroren.zima.data.entity.WorkSheel;
import com.quaroren.zima.data.entity.WorkType;
import com.quaroren.zima.data.entity.WorkUnit;
import com.quaroren.zima.LocalDatabase;
import com.quaroren.zima.http.HttpUtil;
import com.quaroren.zima.http.UploadCallback;
import com.quaroren.zima.picasso.multi_image_selector.MultiImageSelector;
import com.quaroren.zima.tools.BackgroundExecutor;
import com.quaroren.zima.tools.DateTimePickerDialogHelper;
import com.quaroren.zima.tools.JsonUtils;
import com.quaroren.zima.tools.SharedPreferencesTools;
import com.quaroren.zima.tools.StateCallback;
import com.quaroren.zima.util.ActionCallback2;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zima.util.NetworkUtil;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zimaemnew.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the click listener for all of its own controls; onClick dispatches on the view id.
 */
public class AddTaskDetailActivity extends ZimaBaseActivity implements View.OnClickListener {
    /**
     * Carriers are loaded on a background thread in onCreate, so this can still be null when
     * showCarrierDialog or uploadSheel reads it. Both check it with StringUtils2.isListEmpty
     * before use.
     */
    List<Carrier> carrierList;
    private TextView stationIdView;
    private TextView stationNameView;
    private TextView stationAddressView;
    private TextView locationTitleView;
    private TextView latView;
    private TextView lngView;
    private LinearLayout locationLayout;
    private LinearLayout picLayout;
    private LinearLayout picCentraLayout;
    private LinearLayout fileCentraLayout;
    private LinearLayout stationLayout;
    private LinearLayout carrierLayout;
    private LinearLayout unitLayoutHolder;
    private RecyclerView picRecycler;
    private EditText workTypeEdit;
    private EditText carrierEdit;
    private EditText unitEdit;
    private EditText startTimeEdit;
    private EditText endTimeEdit;
    private EditText notesEdit;
    private TextInputLayout notesLayout;
    private ImageView picAddButton;
    private ImageView picAddUserButton;
    private ImageView picAddFileButton;
    private ListView workersListView;
    private ListView filesListView;
    private Button cancelButton;
    private Button okButton;
    private ImageView dialogPicView;
    private Dialog progressDialog;
    private RadioButton rbByWorkType;
    private RadioButton rbByPlan;
    private LocalDatabase localDb;
    private RelativeLayout picRl1;
    private ImageView picDel1View;
    private EditText pic1Edit;
    private ImageView picNext1;
    private RelativeLayout picRl2;
    private ImageView picDel2View;
    private EditText pic2Edit;
    private ImageView picNext2;
    private RelativeLayout picRl3;
    private ImageView picDel3View;
    private EditText pic3Edit;
    private ImageView picNext3;
    private RelativeLayout picRl4;
    private ImageView picDel4View;
    private EditText pic4Edit;
    private ImageView picNext4;
    private RelativeLayout picRl5;
    private ImageView picDel5View;
    private EditText pic5Edit;
    private ImageView picNext5;
    /**
     * UUID made once in loadStationInfo. It prefixes the saved picture files and the attachment
     * copies, and it becomes the uid of the first sheet when attachments are enabled. It also lets
     * compressAndSavePic recognise files it already produced, and onDestroy passes it to
     * cleanCache.
     */
    private String fileNamePrefix;
    private String picDir;
    private String picUploadUrl;
    private String fileUploadUrl;
    /**
     * Path chosen in the image selector but not yet confirmed in the picture dialog. OK or Cancel
     * in that dialog, and clearing the picture, reset it to an empty string.
     */
    private String selectedPicPath;
    private TextView notesTitleView;
    private TextInputLayout picLayout1;
    private TextInputLayout picLayout2;
    private TextInputLayout picLayout3;
    private TextInputLayout picLayout4;
    private TextInputLayout picLayout5;
    /**
     * Number of visible person rows. onCreate raises it to 2 when the permit row is enabled, and
     * the pic_add and pic_del click cases change it; pic_add never lets it go above 5.
     */
    private int picCount = 1;
    private ArrayList<String> selectedPaths;
    /**
     * Value of config key "200", forced to "0" in worker mode. "0" hides the person rows and skips
     * both the picture upload and the picture part of each sheet. "1" lets a person entry count as
     * complete without an image.
     */
    private String picMode;
    private boolean workerEnabled;
    private boolean ptwEnabled;
    private boolean visitorEnabled;
    private boolean firstAuthEnabled;
    /**
     * Config "699". When it is positive, or when stationType is 1, the sheet's destination
     * coordinates are taken from the station record.
     */
    private int gpsConfig;
    /**
     * Fallback values for the two time fields: now, and the value from formatTomorrow. initViews
     * and setDefaultTimes replace them when the configured offsets are positive, and the date
     * pickers start from them.
     */
    private String defaultStartTime = DateTimePickerDialogHelper.formatMinutesAfter(0);
    private String defaultEndTime = DateTimePickerDialogHelper.formatTomorrow();
    /**
     * 0 when sheets are created by work type, 1 when created by plan. The two radio buttons set
     * it. It filters the work type list and is used to look up the work type record in
     * uploadSheel.
     */
    private int planType;
    /**
     * Operators and work units returned for request 26637. It stays null until that reply arrives,
     * and the worker and unit dialogs refuse to open while it is null.
     */
    private CentraRet centraData;
    /**
     * Person entries. The entry at position i normally carries index i and backs row i+1.
     * loadStationInfo creates entry 0 and, with permits, entry 1; the pic_add click inserts more.
     */
    List<AddTaskPicData> picDataList = new ArrayList<>();
    private String stationNo;
    private String destAddress;
    private WorkUnit workUnit;
    /**
     * Every device of the station, wrapped with a checked flag. All start checked, and
     * DeviceAdapter unchecks the unavailable ones when it binds them.
     */
    private List<Device2> device2List = new ArrayList<>();
    /**
     * Snapshot of the checked devices taken when the sheet stage starts; uploadDevices walks it
     * with deviceUploadIndex.
     */
    private List<Device> deviceList = new ArrayList<>();
    /**
     * Position of the next device to send. procMsg increments it each time a reply to request 34
     * arrives.
     */
    int deviceUploadIndex;
    /**
     * This operator's sheets for the station whose end time is still ahead. They decide which
     * devices can be selected.
     */
    List<WorkSheel> workSheels = new ArrayList<>();
    /**
     * Workers chosen through the worker dialog. The list is created only in worker mode.
     */
    private List<EntryWorker> workers;
    private WorkerListAdapter workerAdapter;
    private FileListAdapter fileAdapter;
    private boolean fileEnabled = false;
    /**
     * Attachment URIs picked by the user. The list is created only when attachments are enabled.
     */
    private List<Uri> fileUris;
    /**
     * Cache copies of the attachments made by uploadFiles. They are deleted before every new
     * upload and again in onDestroy, and uploadSheel lists their file names on each sheet.
     */
    List<String> uploadFilePaths = new ArrayList<>();
    Operator selectedOperator = null;
    WorkUnit selectedWorkUnit = null;
    /**
     * Id of the confirmed carrier. It stays null until a carrier is chosen, which blocks OK when
     * carriers are enabled.
     */
    private Integer carrierId = null;
    private int carrierIndex = -1;
    int selectedWorkUnitIndex;
    int selectedOperatorIndex = 0;
    /**
     * Position in picDataList of the picture currently being uploaded.
     */
    int picUploadIndex = 0;
    /**
     * Destination coordinates, taken from the station in loadStationInfo or from the map picker
     * result. For station type 2, OK requires a non-null, non-zero longitude.
     */
    private Double destLat;
    private Double destLng;
    private List<WorkType> workTypes;
    private boolean carrierEnabled;
    /**
     * True when sheets are created in allocation mode. It hides the plan radio and the person
     * rows, skips the person check on OK, narrows the work types offered when carriers are
     * enabled, and sets the sheet's allocation and first-auth states.
     */
    private boolean allocateMode;
    /**
     * Station type from the database. Type 1 copies the station coordinates into the sheet; type 2
     * shows the location row and requires a picked location.
     */
    private int stationType;

    /**
     * First step of the chain when attachments are enabled. It copies every picked attachment into
     * the cache and uploads them all in one request. On success it moves on to the device sheets
     * when picMode is "0", or to the pictures otherwise.
     */
    private void uploadFiles() {
        // Copies from an earlier attempt are removed first, so a retry does not send or list stale
        // files.
        AppUtils.deleteFiles(uploadFilePaths);
        uploadFilePaths.clear();
        int index = 0;
        for (Uri uri: fileUris) {
            // Names follow prefix_11_index_. For example, prefix abc and the second file give
            // abc_11_1_. File.createTempFile then adds a random part between this prefix and the
            // suffix.
            String fileName = fileNamePrefix + "_11_" + index + "_";
            String ext = AppUtils.getPathFromUri(uri, this);
            String fileNamePath = StringUtils2.getFileExtension(ext);
            // The extension is read from the resolved path and a dot is added, so report.pdf gives
            // the suffix .pdf.
            fileNamePath = "." + fileNamePath;
            String file = copyUriToFile(uri, fileName, fileNamePath);
            // copyUriToFile returns an empty string on failure. The whole submission stops here
            // and no upload request is sent.
            if (StringUtils2.isEmpty(file)) {
                dismissProgress();
                return;
            }
            index++;
            uploadFilePaths.add(file);
        }

        HttpUtil.uploadFiles(fileUploadUrl, uploadFilePaths, new UploadCallback() {
            @Override
            public void onResult(String result) {
                RetInfo retInfo = JsonUtils.fromJson2(result, RetInfo.class);
                // Success needs a reply that parses and carries ret 0. Anything else stops the
                // chain with a retry toast and hides the progress dialog.
                boolean isSuccess = retInfo != null && retInfo.ret == 0;
                if (!isSuccess) {
                    MessageUtils.showToastText(0, getString(R.string.add_task_fail_retry));
                    dismissProgress();
                    return;
                }

                // Worker mode forces picMode to "0", so in that mode the pictures are skipped and
                // the sheets are sent directly.
                if (picMode.equals("0")) {
                    uploadDevicesAll();
                } else {
                    uploadPics();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isLocal) {
                MessageUtils.showToastText(0, getString(R.string.add_task_fail_retry));
                dismissProgress();
            }

            @Override
            public void onCancel(org.xutils.common.Callback.CancelledException cex) {
                dismissProgress();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Uploads one person picture. On success it advances picUploadIndex and calls uploadNextPic,
     * which makes the picture uploads strictly one after another.
     */
    private void uploadPic(AddTaskPicData picData) {
        // The flag is cleared first, so an entry whose upload fails stays marked as not uploaded.
        picData.setUpload(false);
        String imgPath = picData.getImg_path();
        // In picMode "1" an entry without an image is allowed. It is counted as done and the chain
        // moves on without a request.
        if (picMode.equals("1") && imgPath.equals("")) {
            picData.setUpload(true);
            picUploadIndex++;
            uploadNextPic();
            return;
        }
        HttpUtil.uploadFile(picUploadUrl, imgPath, new UploadCallback() {
            @Override
            public void onResult(String result) {
                RetInfo retInfo = JsonUtils.fromJson2(result, RetInfo.class);
                boolean isSuccess = retInfo != null && retInfo.ret == 0;
                // A failed reply leaves picUploadIndex where it is. Pressing OK again restarts
                // from entry 0, because uploadPics resets the index.
                if (!isSuccess) {
                    MessageUtils.showToastText(0, getString(R.string.add_task_fail_retry));
                    dismissProgress();
                    return;
                }

                picData.setUpload(true);
                picUploadIndex++;
                uploadNextPic();
            }

            @Override
            public void onError(Throwable ex, boolean isLocal) {
                MessageUtils.showToastText(0, getString(R.string.add_task_fail_retry));
                dismissProgress();
            }

            @Override
            public void onCancel(org.xutils.common.Callback.CancelledException cex) {
                dismissProgress();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Starts the picture stage from the first entry. The first upload begins only once
     * requireLogin reports success.
     */
    private void uploadPics() {
        picUploadIndex = 0;
        showProgress(this, getString(R.string.add_task_upload_img));
        AppUtils.requireLogin(localDb, this, new ActionCallback2() {
            @Override
            public void onSuccess() {
                uploadNextPic();
            }
        });
    }

    /**
     * Adds an operator to the worker list, unless one with the same operator number is already
     * there; in that case only a toast is shown.
     */
    private void addWorker(Operator operator) {
        for (EntryWorker w: workers) {
            if (!StringUtils2.isStringEqual(w.getOperatorNo(), operator.getOperatorNo())) {
                continue;
            }
            MessageUtils.showToastText(0, getString(R.string.hint_select_worker_dul));
            return;
        }

        // Copies the operator's idno, name, phone and number. The sheet uid and worker index are
        // filled in later by uploadSheel.
        EntryWorker worker = new EntryWorker();
        worker.setWorkerId(operator.getIdno());
        worker.setWorkerName(operator.getOperatorName());
        worker.setWorkerPhone(operator.getPhone());
        worker.setOperatorNo(operator.getOperatorNo());
        workers.add(worker);

        workerAdapter.notifyDataSetChanged();
    }

    /**
     * Streams the content behind a URI into a new temp file in the app cache and returns its path.
     * If opening, creating or copying fails, it shows a toast and returns an empty string. Both
     * streams are closed in finally either way.
     */
    private String copyUriToFile(Uri uri, String prefix, String suffix) {
        String filename = "";
        ContentResolver content = this.getContentResolver();
        InputStream in = null;
        OutputStream out = null;
        try {
            File dir = this.getCacheDir();
            // Errors from mkdirs are ignored. If the directory is still unusable, createTempFile
            // throws and the outer catch reports it.
            try {
                dir.mkdirs();
            } catch (Exception e) {

            }
            File file = File.createTempFile(prefix, suffix, dir);
            in = content.openInputStream(uri);
            out = (out == null) ? new FileOutputStream(file) : out;
            byte[] buffer = new byte[8192];
            int len;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                out.flush();
            }
            // The path is recorded only after the whole copy, so any exception during copying
            // leads to an empty return value.
            filename = file.getPath();

        } catch (Exception e) {

            MessageUtils.showToastText(0, getString(R.string.hint_copy_file_fail) + e.getMessage());
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {

                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {

                }
            }
        }
        return filename;
    }

    private void showToast(String message) {
        AppUtils.showLongToast(activity, message);
    }

    /**
     * Sends request 17190 with the given filter string. procMsg handles the reply by saving the
     * returned data and closing the screen; preProcMsg also closes the screen when the message has
     * a non-zero arg1.
     */
    private void queryByFilter(String filter) {
        Map<String, String> stringStringMap = new HashMap();
        stringStringMap.put("filter", filter);
        JsonQueryInfo jsonQueryInfo = NetworkUtil.buildQuery(17190, stringStringMap, "");
        procJson(jsonQueryInfo);
    }

    /**
     * Reads the station number from the "station" extra, opens the local database, and loads the
     * work types and config "200". It must run before anything else in onCreate touches localDb.
     */
    private void readIntentData() {
        Intent intent = getIntent();
        Bundle bundle= intent.getExtras();
        stationNo = "";
        // A missing extras bundle or a non-String value is caught here, leaving stationNo as an
        // empty string.
        try {
            stationNo = (String) bundle.get("station");
        } catch (Exception e) {
            e.printStackTrace();
        }

        localDb = LocalDatabase.getInstance(this);
        workTypes = localDb.getWorkTypes();

        picMode = AppUtils.getConfigValue("200", localDb);
    }

    /**
     * Last step after all sheets have been sent. It shows progress and sends the 17190 query when
     * the session is valid. If the session is invalid but the user is not logged out, it
     * broadcasts a login request and retries once after 1000 ms. Otherwise, or when the retry
     * still finds no valid session, it only hides the progress.
     */
    private void checkLoginAndSubmit() {
        showUploadProgress(this);
        if (AppUtils.isNetworkAvailable()) {
            String myFilter = "0000000011111000000";
            if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(localDb)) {
                queryByFilter(myFilter);
            } else if (AppUtils.isNetworkAvailable() && !AppUtils.isLoggedOut(localDb)) {
                Intent intent=new Intent("www.quaroren.com.login_service");
                sendBroadcast(intent);
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(localDb)) {
                            queryByFilter(myFilter);
                        } else {
                            dismissProgress();
                        }
                    }
                };
                // The delayed retry runs on the application's main handler, so it may fire even
                // while this screen is being closed.
                ZimaApplication.getMainHandler().postDelayed(r, 1000);
            } else {
                dismissProgress();
            }
        } else {
            dismissProgress();
        }
    }

    /**
     * Returns a new list with the devices of all checked wrappers and skips wrappers that have no
     * device. An empty list means nothing is selected.
     */
    private List<Device> collectCheckedDevices() {
        List<Device> lstDevices = new ArrayList<>();
        if (device2List.size() > 0) {
            for (Device2 device2 : device2List) {
                if (device2.isChecked()) {
                    Device device = device2.getDevice();
                    if (device != null) {
                        lstDevices.add(device);
                    }
                }
            }
        }
        return lstDevices;
    }

    /**
     * Loads the upload URLs, a fresh fileNamePrefix and the picture folder. It then loads the
     * station, its devices and its still-running sheets, and creates the initial person entries.
     * It must run after initViews, because it changes locationLayout and pic1Edit.
     */
    private void loadStationInfo() {
        Station station;
        picUploadUrl = AppUtils.getPicUploadUrl();
        fileUploadUrl = AppUtils.getFileUploadUrl();
        fileNamePrefix = StringUtils2.generateUuid();
        picDir = AppUtils.getPicDir();

        station = localDb.getStationByNo(stationNo);
        stationType = AppUtils.getStationType(localDb);
        gpsConfig = AppUtils.getConfigInt(localDb, "699");

        // The destination comes from the station only for station type 1 or a positive config
        // "699". Otherwise destLat and destLng stay null until the map picker fills them.
        if ((stationType == 1 || gpsConfig > 0) && station != null) {
            destLat = station.getLat();
            destLng = station.getLng();
            destAddress = station.getStationAb();
        }
        // Only station type 2 asks for a picked location, so the location row is hidden for every
        // other type.
        if (stationType != 2) {
            locationLayout.setVisibility(View.GONE);
        }
        if (station != null) {
            List<WorkSheel> workSheelsList = localDb.getWorkSheelsByOperatorAndStation(SharedPreferencesTools.getOperatorNo(), station.getStationNo());
            workSheels.clear();
            for (WorkSheel sheel : workSheelsList) {
                // Sheets are compared against StringUtils2.getAdjustedTimeMillis(). For example,
                // with that value at 09:00, a sheet ending at 10:00 is kept and one that ended at
                // 08:30 is dropped. The sheets that remain decide device availability.
                if (sheel.getEndtime().getTime() > StringUtils2.getAdjustedTimeMillis()) {
                    workSheels.add(sheel);
                }
            }

            String sno = station.getSno();

            // An empty station number or address is replaced by a label plus a placeholder, so the
            // header is never blank.
            if (sno == null || sno.isEmpty()) {
                sno = getString(R.string.site_id_no) + AppUtils.getPlaceholder();
            }

            stationIdView.setText(sno);
            stationNameView.setText(station.getStationName());
            String stationAb = station.getStationAb();
            if (stationAb == null || stationAb.isEmpty()) {
                stationAb = getString(R.string.task_item_address) + AppUtils.getPlaceholder();
            }
            stationAddressView.setText(stationAb);
            List<Device> deviceList = localDb.getDevicesByStation(station.getStationNo());
            for (Device device : deviceList) {
                // Every device starts checked; DeviceAdapter unchecks the unavailable ones when it
                // binds them.
                Device2 device2 = new Device2(device, true);
                device2List.add(device2);
            }
        } else {
            showToast(getString(R.string.toast_err_data));
        }

        // Entry 0 always exists. Entry 1 is the permit entry and exists only when permits are
        // enabled. With saved pictures on, entry 0 is later replaced by the stored user picture.
        if (AppUtils.isSavedPicEnabled(localDb)) {
            picDataList.add(0, new AddTaskPicData(0));
            if (AppUtils.isPermitEnabled(localDb)) {
                picDataList.add(1, new AddTaskPicData(1));
            }
            BackgroundExecutor.getInstance().getDefaultPool().execute(new Runnable() {
                @Override
                public void run() {
                    // Runs off the UI thread because it reads the database, decodes the image and
                    // writes it to disk.
                    AddTaskPicData tempPic = localDb.getUserPic();

                    if(tempPic != null){

                        final AddTaskPicData pic = tempPic;
                        // The stored picture becomes entry 0 and counts as complete, so OK does
                        // not flag row 1. It is still marked as not uploaded.
                        pic.setIndex(0);
                        pic.setOk(true);
                        pic.setUpload(false);

                        if (pic.getImg() != null) {
                            Bitmap bitmap = AppUtils.decodeBitmap(pic.getImg());
                            // Saved as prefix_0.jpg inside picDir. Because the name contains
                            // fileNamePrefix, compressAndSavePic will not recompress it.
                            String file_name = fileNamePrefix + "_" + pic.getIndex() + ".jpg";
                            boolean isSave = AppUtils.saveBitmap(bitmap,picDir , file_name);
                            // The image path is set only when the bitmap was actually written.
                            if (isSave) {
                                pic.setImg_path(picDir + file_name);
                            }
                        }

                        // The list and view changes go back to the UI thread, where picDataList is
                        // also read and changed by the click handlers.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                picDataList.set(0, pic);
                                pic1Edit.setText(pic.getPic_name());
                            }
                        });
                    }
                }
            });

        } else {
            picDataList.add(0, new AddTaskPicData(0));
            if (AppUtils.isPermitEnabled(localDb)) {
                picDataList.add(1, new AddTaskPicData(1));
            }
        }
    }

    /**
     * Binds all views, attaches this activity as the click listener, sets up the device strip and
     * shows the default times. It loads no station data; loadStationInfo does that afterwards.
     */
    private void initViews() {
        // Keeps the soft keyboard hidden when the screen opens.
        AddTaskDetailActivity.this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        String title = getString(R.string.add_task_detail_title);
        MessageUtils.setupToolbar(this, title, -1, true);
        picCentraLayout = (LinearLayout) findViewById(R.id.pic_centra);
        fileCentraLayout = (LinearLayout) findViewById(R.id.file_centra);
        stationLayout = (LinearLayout) findViewById(R.id.show_station);
        stationIdView = (TextView) findViewById(R.id.station_id);
        stationNameView = (TextView) findViewById(R.id.station_name);
        stationAddressView = (TextView) findViewById(R.id.station_address);
        picRecycler = (RecyclerView) findViewById(R.id.recycle_view);
        picRecycler.setHasFixedSize(true);

        // A single horizontal row of device chips, filled by DeviceAdapter from device2List.
        StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
        picRecycler.setLayoutManager(gridLayoutManager);
        DeviceAdapter adapter = new DeviceAdapter();
        picRecycler.setAdapter(adapter);

        picAddButton = (ImageView) findViewById(R.id.pic_add);
        picAddUserButton = (ImageView) findViewById(R.id.pic_add_user);
        picAddFileButton = (ImageView) findViewById(R.id.pic_add_file);
        workersListView = (ListView) findViewById(R.id.list_workers);
        filesListView = (ListView) findViewById(R.id.list_files);
        picLayout = (LinearLayout) findViewById(R.id.pic);

        // The person rows are hidden when picMode is "0". onCreate may hide them again for worker
        // or allocation mode.
        if (picMode.equals("0")) {
            picLayout.setVisibility(View.GONE);
        } else {
            picLayout.setVisibility(View.VISIBLE);
        }

        picRl1 = (RelativeLayout) findViewById(R.id.pic_rl1);
        picRl2 = (RelativeLayout) findViewById(R.id.pic_rl2);
        picRl3 = (RelativeLayout) findViewById(R.id.pic_rl3);
        picRl4 = (RelativeLayout) findViewById(R.id.pic_rl4);
        picRl5 = (RelativeLayout) findViewById(R.id.pic_rl5);

        pic1Edit = (EditText) findViewById(R.id.pic1);
        pic2Edit = (EditText) findViewById(R.id.pic2);
        pic3Edit = (EditText) findViewById(R.id.pic3);
        pic4Edit = (EditText) findViewById(R.id.pic4);
        pic5Edit = (EditText) findViewById(R.id.pic5);

        TextView pic_title = (TextView) findViewById(R.id.pic_title);

        picNext1 = (ImageView) findViewById(R.id.pic_next1);
        picNext2 = (ImageView) findViewById(R.id.pic_next2);
        picNext3 = (ImageView) findViewById(R.id.pic_next3);
        picNext4 = (ImageView) findViewById(R.id.pic_next4);
        picNext5 = (ImageView) findViewById(R.id.pic_next5);

        picDel1View = (ImageView) findViewById(R.id.pic_del1);
        picDel2View = (ImageView) findViewById(R.id.pic_del2);
        picDel3View = (ImageView) findViewById(R.id.pic_del3);
        picDel4View = (ImageView) findViewById(R.id.pic_del4);
        picDel5View = (ImageView) findViewById(R.id.pic_del5);

        picLayout1 = (TextInputLayout) findViewById(R.id.layout_pic1);
        picLayout2 = (TextInputLayout) findViewById(R.id.layout_pic2);
        picLayout3 = (TextInputLayout) findViewById(R.id.layout_pic3);
        picLayout4 = (TextInputLayout) findViewById(R.id.layout_pic4);
        picLayout5 = (TextInputLayout) findViewById(R.id.layout_pic5);

        rbByWorkType = (RadioButton) findViewById(R.id.rb1);
        rbByPlan = (RadioButton) findViewById(R.id.rb2);
        workTypeEdit = (EditText) findViewById(R.id.work_type);

        carrierEdit = (EditText) findViewById(R.id.carrier);

        unitEdit = (EditText) findViewById(R.id.unittext);

        carrierLayout = (LinearLayout) findViewById(R.id.carrierlayout);
        unitLayoutHolder = (LinearLayout) findViewById(R.id.unitlayout);

        startTimeEdit = (EditText) findViewById(R.id.start_time);
        endTimeEdit = (EditText) findViewById(R.id.end_time);
        notesEdit = (EditText) findViewById(R.id.notes);
        cancelButton = (Button) findViewById(R.id.cancel);
        okButton = (Button) findViewById(R.id.ok);

        stationLayout.setOnClickListener(this);

        picAddButton.setOnClickListener(this);
        picAddUserButton.setOnClickListener(this);
        picAddFileButton.setOnClickListener(this);

        picNext1.setOnClickListener(this);
        picNext2.setOnClickListener(this);
        picNext3.setOnClickListener(this);
        picNext4.setOnClickListener(this);
        picNext5.setOnClickListener(this);

        picDel1View.setOnClickListener(this);
        picDel2View.setOnClickListener(this);
        picDel3View.setOnClickListener(this);
        picDel4View.setOnClickListener(this);
        picDel5View.setOnClickListener(this);

        rbByWorkType.setOnClickListener(this);
        rbByPlan.setOnClickListener(this);
        workTypeEdit.setOnClickListener(this);
        carrierEdit.setOnClickListener(this);
        unitEdit.setOnClickListener(this);
        startTimeEdit.setOnClickListener(this);
        endTimeEdit.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        // A positive config "717" replaces both defaults: the start becomes now, and the end
        // becomes now shifted by that value through formatTimestampOffset.
        int durationStartMinutes = AppUtils.getConfigInt(localDb, "717");
        if (durationStartMinutes > 0) {
            Timestamp now = StringUtils2.getCurrentTimestamp();
            defaultStartTime = DateTimePickerDialogHelper.formatTimestampOffset(now, 0);
            defaultEndTime = DateTimePickerDialogHelper.formatTimestampOffset(now, durationStartMinutes);
        }

        startTimeEdit.setText(defaultStartTime);
        endTimeEdit.setText(defaultEndTime);

        // The plan radio is shown only when isPlanRadioShown allows it. Allocation mode hides it
        // again later in onCreate.
        if (AppUtils.isPlanRadioShown(localDb)) {
            rbByPlan.setVisibility(View.VISIBLE);
        } else {
            rbByPlan.setVisibility(View.GONE);
        }

        locationLayout = (LinearLayout) findViewById(R.id.get_location_ll);
        locationLayout.setOnClickListener(this);
        locationTitleView = (TextView) findViewById(R.id.get_location_tt);
        latView = (TextView) findViewById(R.id.get_location_lat);
        lngView = (TextView) findViewById(R.id.get_location_lng);
        notesTitleView = (TextView) findViewById(R.id.notesTitle);
        notesLayout = (TextInputLayout) findViewById(R.id.notesHelper);
    }

    /**
     * True while the view still shows the pic_img placeholder, which means no picture was loaded
     * or the picture was cleared.
     */
    private boolean isPicEmpty(ImageView imageView) {
        return AppUtils.isShowingDrawable(this, imageView, R.drawable.pic_img);
    }

    /**
     * Opens the picture dialog for a person row once its name field is filled in. An empty name
     * only marks the field with an error.
     */
    private void savePicName(EditText editText, int picIndex) {
        if (checkEmptyText(editText)) {
            return;
        }
        String picName = editText.getText().toString().trim();
        AddTaskPicData picData = picDataList.get(picIndex);
        // The dialog opens only when the entry at that position carries the same index. For
        // example, row 3 needs picDataList.get(2).getIndex() == 2.
        if (picData.getIndex() == picIndex) {
            picData.setPic_name(editText.getText().toString().trim());
            showPicDialog(picName, picData);
        }
    }

    /**
     * Opens the single-image selector with the camera, plus the gallery when isFeature209Enabled
     * allows it; the result arrives in onActivityResult with request code 2. Without storage
     * permission it requests it under code 101 instead, and onRequestPermissionsResult calls this
     * method again once permission is granted.
     */
    private void pickImage() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int checkStorage = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            if (checkStorage != PackageManager.PERMISSION_GRANTED) {
                requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                        getString(R.string.mis_permission_rationale),
                        101);
                return;
            }
        }

        // count(1) means only the first entry of the returned list is ever used.
        MultiImageSelector selector = MultiImageSelector.create();
        selector.showCamera(true);
        selector.showGallery(StringUtils2.isFeature209Enabled(localDb));
        selector.count(1);
        selector.multi();
        selector.start(this, 2);
    }

    /**
     * Sends the sheet for the device at deviceUploadIndex. procMsg increments the index on each
     * reply to request 34 and calls back here, so devices are sent one at a time. For example,
     * with 3 devices, requests go out for 0, 1 and 2; the third reply makes the index 3, which
     * ends the loop.
     */
    private void uploadDevices() {
        // Once all sheets are sent, the local picture files are deleted, falling back to
        // deleteFileByPath when File.delete fails. Then the final query starts.
        if (deviceUploadIndex >= deviceList.size()) {
            deviceList.clear();
            try {
                for (AddTaskPicData pic : picDataList) {
                    File file = new File(pic.getImg_path());
                    boolean isDelete = file.delete();
                    if (isDelete == false) {
                        AppUtils.deleteFileByPath(pic.getImg_path());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The final query is started before the toast. Its reply is what closes the screen.
            checkLoginAndSubmit();
            MessageUtils.showToastText(0, getString(R.string.em_upfinish));

            return;
        }

        if (deviceUploadIndex < deviceList.size()) {
            Device device = deviceList.get(deviceUploadIndex);
            uploadSheel(device);
        }
    }

    /**
     * Uploads the entry at picUploadIndex. Once every entry is done, it hands over to
     * uploadDevicesAll.
     */
    private void uploadNextPic() {
        if (picUploadIndex >= picDataList.size()) {
            uploadDevicesAll();
            return;
        }

        if (picUploadIndex < picDataList.size()) {
            AddTaskPicData picData = picDataList.get(picUploadIndex);
            uploadPic(picData);
        }
    }

    /**
     * Requests the operators and work units that the worker and unit dialogs need (request 26637,
     * no parameters). procMsg stores the reply in centraData.
     */
    private void queryCentra() {
        Map<String, String> stringStringMap = new HashMap();
        JsonQueryInfo jsonQueryInfo = NetworkUtil.buildQuery(26637, stringStringMap, "");
        jsonQueryInfo.queryType = 0;
        jsonQueryInfo.obj = null;
        procJson(jsonQueryInfo);
    }

    /**
     * Clears the name field of the row after the given position (pic2 for 1 up to pic5 for 4;
     * position 0 clears nothing). It then removes the entry at that position if present, and later
     * entries move down one place.
     */
    private void removePic(int picIndex) {
        switch (picIndex) {
            case 1:
                pic2Edit.setText("");
                break;
            case 2:
                pic3Edit.setText("");
                break;
            case 3:
                pic4Edit.setText("");
                break;
            case 4:
                pic5Edit.setText("");
                break;
        }

        if (picDataList.size() > picIndex) {
            picDataList.remove(picDataList.get(picIndex));
        }
    }

    /**
     * Requests one permission. If the system suggests showing a rationale, a dialog appears first
     * and the request is made only when the user confirms; otherwise the request is made directly.
     */
    private void requestPermission(final String permission,
                                   String rationale, final int requestCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.mis_permission_dialog_title)
                    .setMessage(rationale)
                    .setPositiveButton(R.string.mis_permission_dialog_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat
                                            .requestPermissions(AddTaskDetailActivity.this,
                                                    new String[]{permission}, requestCode);
                                }
                            })
                    .setNegativeButton(R.string.mis_permission_dialog_cancel, null)
                    .create().show();

        } else {
            ActivityCompat
                    .requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    /**
     * Compresses the chosen picture and saves it as prefix_index.jpg in picDir. For example,
     * prefix abc and entry 2 give picDir + abc_2.jpg. The entry is then pointed at that file and
     * the picture dialog is closed.
     */
    private void compressAndSavePic(final AddTaskPicData picData, final Dialog dialog) {
        showUploadProgress(this);

        // A path that already contains fileNamePrefix was produced by this screen, so the dialog
        // just closes without compressing again.
        if (picData.getImg_path().contains(fileNamePrefix)) {
            dismissProgress();
            dialog.dismiss();
            return;
        }

        // Compression and decoding run on the background pool. Changes to the entry and the views
        // go back to the UI thread.
        BackgroundExecutor.getInstance().getDefaultPool().execute(new Runnable() {
            @Override
            public void run() {
                String sourcePath = picData.getImg_path();
                ImageCompressor.Builder builder = ImageCompressor.with(AddTaskDetailActivity.this);
                builder.load(new File(sourcePath));
                builder.setCompressListener(new CompressCallback() {
                    @Override
                    public void onSuccess(final File file) {
                        String sourcePath = file.getPath();
                        Bitmap bitmap = BitmapFactory.decodeFile(sourcePath);
                        String fileName = fileNamePrefix + "_" + picData.getIndex() + ".jpg";
                        final boolean isSave = AppUtils.saveBitmap(bitmap,picDir , fileName);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isSave) {
                                    String newPicPath = picDir + fileName;
                                    picData.setImg_path(newPicPath);
                                    dismissProgress();
                                    dialog.dismiss();
                                    // The compressor's intermediate file is removed once its
                                    // bitmap has been saved under the new name.
                                    AppUtils.deleteFile(file);
                                } else {
                                    // When saving fails, the picture dialog stays open so the user
                                    // can try again.
                                    MessageUtils.showToastResource(0, R.string.task_detail_rar_fail);
                                    dismissProgress();
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MessageUtils.showToastResource(0, R.string.task_detail_rar_fail);
                                dismissProgress();
                            }
                        });
                    }

                    @Override
                    public void onStart() {

                    }
                });
                builder.launch();
            }
        });

    }

    /**
     * Lets the user pick one openable document of any type. The URI comes back in onActivityResult
     * with request code 3456.
     */
    private void openFilePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, 3456);
    }

    /**
     * Shows the filterable list of work units from centraData. OK stays disabled and grey until a
     * row is tapped, and the chosen unit is passed to setWorkUnit.
     */
    private void showUnitDialog() {
        if (centraData == null) {
            MessageUtils.showToastText(0, getString(R.string.hint_select_centra_nodata));
            return;
        }

        if (centraData.workunits == null) {
            MessageUtils.showToastText(0, getString(R.string.hint_select_unit_nodata));
            return;
        }

        // Reset so that a selection from an earlier dialog cannot be confirmed in this one.
        selectedWorkUnit = null;
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_show_filter,
                (ViewGroup) findViewById(R.id.layout_myview));
        ListView listView = (ListView) layout.findViewById(R.id.mylistview);
        final WorkUnitFilterAdapter myAdapter = new WorkUnitFilterAdapter(this, centraData.workunits);
        listView.setAdapter(myAdapter);
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setView(layout);

        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.setTitle(R.string.title_select_worker);

        TextView btnOk = (TextView) layout.findViewById(R.id.ok);
        TextView btnCancel = (TextView) layout.findViewById(R.id.cancel);
        final AppCompatEditText filterEditText = (AppCompatEditText) layout.findViewById(R.id.filterText);

        btnOk.setEnabled(false);
        btnOk.setTextColor(Color.GRAY);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedWorkUnit == null) {
                    return;
                }
                dialog.dismiss();
                setWorkUnit(selectedWorkUnit);
            }
        });

        filterEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Filtering changes which item sits at each position, so the previous selection is
                // dropped and OK is disabled again.
                String text = filterEditText.getText().toString();
                myAdapter.filter(text);
                btnOk.setEnabled(false);
                btnOk.setTextColor(Color.GRAY);
                selectedWorkUnit = null;
                selectedWorkUnitIndex = -1;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is read from the adapter, so the position refers to the filtered list.
                selectedWorkUnit = (WorkUnit) myAdapter.getItem(position);
                selectedWorkUnitIndex = position;

                btnOk.setEnabled(true);
                btnOk.setTextColor(getResources().getColor(R.color.colorAccent));
            }
        });

        dialog.setCancelable(true);
        // Back closes the dialog, but a touch outside it does not.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

    }

    /**
     * Same filter dialog as the unit dialog, but for operators; the chosen one is added by
     * addWorker. At most 15 workers can be listed: with 15 already present, the dialog does not
     * open.
     */
    private void showWorkerDialog() {
        if (workers.size() >= 15) {
            MessageUtils.showToastText(0, getString(R.string.add_task_detail_15_pic));
            return;
        }

        if (centraData == null) {
            MessageUtils.showToastText(0, getString(R.string.hint_select_centra_nodata));
            return;
        }

        if (centraData.operators == null) {
            MessageUtils.showToastText(0, getString(R.string.hint_select_worker_nodata));
            return;
        }

        selectedOperator = null;
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_show_filter,
                (ViewGroup) findViewById(R.id.layout_myview));
        ListView listView = (ListView) layout.findViewById(R.id.mylistview);
        final OperatorFilterAdapter myAdapter = new OperatorFilterAdapter(this, centraData.operators);
        listView.setAdapter(myAdapter);
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogTheme);
        builder.setView(layout);

        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.setTitle(R.string.title_select_worker);

        TextView btnOk = (TextView) layout.findViewById(R.id.ok);
        TextView btnCancel = (TextView) layout.findViewById(R.id.cancel);
        final AppCompatEditText filterEditText = (AppCompatEditText) layout.findViewById(R.id.filterText);
        btnOk.setEnabled(false);
        btnOk.setTextColor(Color.GRAY);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedOperator == null) {
                    return;
                }
                dialog.dismiss();
                addWorker(selectedOperator);
            }
        });

        filterEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String text = filterEditText.getText().toString();
                myAdapter.filter(text);
                btnOk.setEnabled(false);
                btnOk.setTextColor(Color.GRAY);
                selectedOperator = null;
                selectedOperatorIndex = -1;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedOperator = (Operator) myAdapter.getItem(position);
                selectedOperatorIndex = position;

                btnOk.setEnabled(true);
                btnOk.setTextColor(getResources().getColor(R.color.colorAccent));
            }
        });

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Single-choice list of carrier names. Nothing opens while the list is empty or not yet
     * loaded. The row matching the current text is preselected, falling back to the first row.
     */
    private void showCarrierDialog() {

        List<String> list = new ArrayList<>();
        if (!StringUtils2.isListEmpty(carrierList)) {
            for (Carrier carr : carrierList) {
                list.add(carr.getName());
            }
        }
        final String[] items = list.toArray(new String[0]);
        if (items.length == 0) {
            return;
        }

        final String[] selected_item = {""};
        String carrierText = carrierEdit.getText().toString().trim();
        int selected_index = list.indexOf(carrierText);
        if (selected_index < 0) {
            selected_index = 0;
        }

        selected_item[0] = items[selected_index];
        // carrierIndex is set to the preselected row up front, so confirming without tapping a row
        // still selects that carrier.
        carrierIndex = selected_index;
        androidx.appcompat.app.AlertDialog.Builder dailog = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogTheme);

        dailog.setCancelable(true);

        dailog.setSingleChoiceItems(items, selected_index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                selected_item[0] = items[i];
                carrierIndex = i;
            }
        });

        dailog.setPositiveButton(R.string.add_task_detail_choose, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                carrierEdit.setText(selected_item[0]);

                // The id is taken by list position, so it depends on carrierList still matching
                // the names shown in the dialog.
                carrierId = carrierList.get(carrierIndex).getId();
            }
        });
        dailog.show();
    }

    /**
     * Opens the date-time picker starting from the given time and writes the chosen value into the
     * field.
     */
    private void showDatePicker(String time, EditText editText) {
        DateTimePickerDialogHelper dateTimePicker = new DateTimePickerDialogHelper(this, time, true);
        dateTimePicker.showDialog(editText);
    }

    /**
     * Marks person row position+1 as unfilled and focuses it. Positions outside 1 to 4 fall back
     * to row 1. For example, position 2 marks pic3Edit with "PIC3" plus the no-fill text. It
     * always returns true.
     */
    private boolean setPicError(int position) {
        EditText editText = pic1Edit;
        switch (position) {
            case 1:
                editText = pic2Edit;
                break;
            case 2:
                editText = pic3Edit;
                break;
            case 3:
                editText = pic4Edit;
                break;
            case 4:
                editText = pic5Edit;
                break;
        }

        editText.setError("PIC" + (position + 1) + getString(R.string.add_task_detail_no_fill));
        editText.requestFocus();

        return true;
    }

    /**
     * Returns true, and shows an error with focus on the field, when the trimmed text is empty.
     * Callers stop when it returns true.
     */
    private boolean checkEmptyText(EditText editText) {
        String value = editText.getText().toString().trim();
        if (value.isEmpty()) {
            editText.setError(getString(R.string.add_task_detail_no));
            editText.requestFocus();
            return true;
        }

        return false;
    }

    /**
     * Opens the destination map. onActivityResult reads addr, lat and lng from the result under
     * request code 999.
     */
    private void openMap() {
        Intent intent = new Intent(this, GoogleMapDestActivity.class);
        startActivityForResult(intent, 999);
    }

    /**
     * Clears the error on person row position+1, using the same position mapping as setPicError.
     * Focus is taken first and released afterwards. It always returns true.
     */
    private boolean clearPicFocus(int position) {
        EditText editText = pic1Edit;
        switch (position) {
            case 1:
                editText = pic2Edit;
                break;
            case 2:
                editText = pic3Edit;
                break;
            case 3:
                editText = pic4Edit;
                break;
            case 4:
                editText = pic5Edit;
                break;
        }

        editText.requestFocus();
        editText.setError(null);
        editText.clearFocus();
        return true;
    }

    /**
     * Dialog for one person entry: phone, id and picture. Tapping the picture views it or starts
     * the selector, and a long press clears it. OK stores the fields and then either accepts the
     * entry without an image (picMode "1") or compresses the new picture. Cancel keeps what was
     * typed and marks the row unless it is complete.
     */
    private void showPicDialog(String picName, final AddTaskPicData picData) {

        View view = getLayoutInflater().inflate(R.layout.dialog_pic, null);
        final EditText telText = (EditText) view.findViewById(R.id.pic_dialog_phone);
        final EditText pickText = (EditText) view.findViewById(R.id.pic_dialog_pid);
        final TextInputLayout pickLayout = (TextInputLayout) view.findViewById(R.id.layout_dialog_pid);
        LinearLayout ll_otherinfo = (LinearLayout) view.findViewById(R.id.ll_otherinfo);

        // PTW mode fills the extra block with the logged-in operator's details; every other mode
        // hides that block.
        if(ptwEnabled) {
            TextView nameTextView = (TextView) view.findViewById(R.id.textViewName);
            TextView imeiTextView = (TextView) view.findViewById(R.id.textViewImei);
            TextView vendorTextView = (TextView) view.findViewById(R.id.textViewVendor);
            TextView vendorNameTextView = (TextView) view.findViewById(R.id.textViewVendorName);
            TextView typeTextView = (TextView) view.findViewById(R.id.textViewType);
            TextView emailTextView = (TextView) view.findViewById(R.id.textViewEmail);

            // The fields are blanked first, so they stay empty when no logged-in user or matching
            // operator is found.
            nameTextView.setText("");
            imeiTextView.setText("");
            vendorTextView.setText("");
            vendorNameTextView.setText("");
            typeTextView.setText("");
            emailTextView.setText("");

            LoginUser loginUser = localDb.getLoginUser();
            if (loginUser!=null){
                Operator operator = localDb.getOperatorByNo(loginUser.getOperatorNo());
                if (operator!=null){
                    typeTextView.setText(AppUtils.getTypeName(operator.getType()));
                    nameTextView.setText(operator.getOperatorName());
                    vendorNameTextView.setText(operator.getVendorName());
                    vendorTextView.setText("Sample Vendor Ltd");
                    imeiTextView.setText(operator.getPhoneSerial());
                    emailTextView.setText(operator.getEmail());
                }
            }
        }else {
            ll_otherinfo.setVisibility(View.GONE);
        }

        // With permits enabled, the second entry carries the permit number, so its id field is
        // relabelled.
        if (picData.getIndex() == 1 && AppUtils.isPermitEnabled(localDb)) {
            pickText.setHint(R.string.task_detail_permit_no);
            pickLayout.setHint(getString(R.string.task_detail_permit_no));
        }
        final Button okButton = (Button) view.findViewById(R.id.ok);
        final Button cancelButton = (Button) view.findViewById(R.id.cancel);
        // Kept in a field because onActivityResult loads the newly selected picture into it while
        // the dialog is open.
        dialogPicView = (ImageView) view.findViewById(R.id.pic_dialog_img);
        telText.setText(picData.getPhone());
        pickText.setText(picData.getPid());
        AppUtils.loadImage(picData.getImg_path(), this, dialogPicView);
        // The ok flag is reset from whether the view shows the placeholder right after loadImage.
        if (!isPicEmpty(dialogPicView)) {
            picData.setOk(true);
        } else {
            picData.setOk(false);
        }

        dialogPicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isOpen = false;
                // An accepted picture opens full size. Otherwise a pending selection is previewed,
                // or the selector opens when there is none.
                if (picData.isOk() && !isPicEmpty(dialogPicView)) {
                    AppUtils.showBigImage(AddTaskDetailActivity.this, picData.getImg_path());
                    isOpen = true;
                }

                if (!isOpen) {
                    if (selectedPicPath == null || selectedPicPath.isEmpty()) {
                        pickImage();
                    } else {
                        AppUtils.showBigImage(AddTaskDetailActivity.this, selectedPicPath);
                    }
                }
            }
        });

        dialogPicView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // There is nothing to clear while the placeholder is showing. Returning true
                // consumes the long press.
                if (isPicEmpty(dialogPicView)) {
                    return true;
                }

                AppUtils.showConfirmDialog(AddTaskDetailActivity.this, getString(R.string.add_task_detail_clear_pic), new StateCallback() {
                    @Override
                    public void onPrimaryState() {

                    }

                    @Override
                    public void onSecondaryState() {
                        // Clearing restores the placeholder, deletes the saved file, notifies the
                        // media scanner and resets the entry, so OK then treats it as having no
                        // picture.
                        Drawable drawable = AppUtils.getDrawable(AddTaskDetailActivity.this,
                                R.drawable.pic_img);
                        dialogPicView.setImageDrawable(drawable);

                        // delete cache
                        File deleteFile = new File(picData.getImg_path());
                        if (deleteFile.exists()) {
                            boolean isDelete = deleteFile.delete();
                            if (isDelete == false) {
                                AppUtils.deleteFileByPath(picData.getImg_path());
                            }

                            AppUtils.notifyMediaScan(AddTaskDetailActivity.this, deleteFile);
                        }
                        picData.setOk(false);
                        picData.setImg_path("");
                        selectedPicPath = "";
                    }
                });

                return true;
            }
        });

        androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogTheme);
        dialog.setTitle(picName);
        dialog.setCancelable(false);

        dialog.setView(view);
        final androidx.appcompat.app.AlertDialog alertDialog = dialog.show();
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Phone and id are both required before anything is stored in the entry.
                if (checkEmptyText(telText)) {
                    return;
                }

                if (checkEmptyText(pickText)) {
                    return;
                }

                picData.setPhone(telText.getText().toString().trim());
                picData.setPid(pickText.getText().toString().trim());

                if (isPicEmpty(dialogPicView)) {
                    // picMode "1" accepts an entry without a picture. The empty path later makes
                    // uploadPic skip it.
                    if (picMode.equals("1")) {
                        clearPicFocus(picData.getIndex());
                        picData.setOk(true);
                        picData.setImg_path("");
                        dismissProgress();
                        alertDialog.dismiss();
                    } else {
                        MessageUtils.showToastText(0, getString(R.string.add_task_detail_pid_pic_no));
                    }
                } else {
                    clearPicFocus(picData.getIndex());
                    // A new selection replaces the path only when the entry was not already
                    // complete. An entry missing from the list is inserted back at its own index.
                    if (!picData.isOk()) {
                        picData.setImg_path(selectedPicPath);
                        picData.setOk(true);
                        if (!picDataList.contains(picData)) {
                            picDataList.add(picData.getIndex(), picData);
                        }
                    }

                    // The pending selection is consumed here, so the next dialog starts without
                    // it.
                    selectedPicPath = "";
                    compressAndSavePic(picData, alertDialog);
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedPicPath = "";
                alertDialog.dismiss();
                // Cancel on an incomplete entry keeps what was typed. It then either accepts the
                // entry (picMode "1" with phone and id filled) or marks the row as unfilled.
                if (!picData.isOk()) {
                    picData.setPhone(telText.getText().toString().trim());
                    picData.setPid(pickText.getText().toString().trim());

                    if (!picDataList.contains(picData)) {
                        picDataList.add(picData.getIndex(), picData);
                    }

                    if (picMode.equals("1")) {
                        picData.setImg_path("");
                        if (!picData.getPhone().isEmpty() && !picData.getPid().isEmpty()) {
                            picData.setOk(true);
                            clearPicFocus(picData.getIndex());
                            return;
                        } else {
                            picData.setOk(false);
                        }
                    }

                    setPicError(picData.getIndex());
                }
            }
        });
    }

    /**
     * Both progress helpers share one lazily created dialog, so dismissProgress hides whichever
     * was shown last.
     */
    private void showUploadProgress(Context context) {
        if (progressDialog == null) {
            progressDialog = new Dialog(context, R.style.progress_dialog);
            progressDialog.setContentView(R.layout.dialog);
        }
        MessageUtils.showLoadingDialog(context, progressDialog, getString(R.string.uploading));
    }

    private void showProgress(Context context, String hint) {
        if (progressDialog == null) {
            progressDialog = new Dialog(context, R.style.progress_dialog);
            progressDialog.setContentView(R.layout.dialog);
        }
        MessageUtils.showLoadingDialog(context, progressDialog, hint);
    }

    /**
     * Called on every failure path of the upload chain and when the final query completes.
     */
    public void dismissProgress() {
        MessageUtils.dismissDialog(progressDialog);
    }

    /**
     * Opens the station detail with the same "station" extra that readIntentData reads.
     */
    private void openStationDetail() {
        Intent intent;
        if (AppUtils.isTablet()) {
            intent = new Intent(this, StationDetailActivity.class);
        } else {
            intent = new Intent(this, StationDetailActivity.class);
        }

        intent.putExtra("station", stationNo);
        startActivity(intent);
    }

    /**
     * Single-choice list of work type names for the checked radio: plan type 0 types for "by work
     * type", plan type 1 types for "by plan". With carriers enabled, the first list is narrowed to
     * types 1 and 2 in allocation mode and to types 3 and 4 otherwise. With neither radio checked,
     * the list stays empty and nothing opens.
     */
    private void showWorkTypeDialog() {
        List<String> list = new ArrayList<>();
        String workTypeText = workTypeEdit.getText().toString().trim();
        int selected_index = -1;
        if (rbByWorkType.isChecked()) {
            if (workTypes == null) {
                return;
            }
            list.clear();
            for (WorkType type : workTypes) {
                if (type.getPlanType() != 0) {
                    continue;
                }

                if (!carrierEnabled) {
                    list.add(type.getTypeName());
                } else {
                    boolean isAdd = false;
                    if (allocateMode) {
                        if (type.getType() == 1 || type.getType() == 2) {
                            isAdd = true;
                        }
                    } else {
                        if (type.getType() == 3 || type.getType() == 4) {
                            isAdd = true;
                        }
                    }

                    if (isAdd) {
                        list.add(type.getTypeName());
                    }
                }
            }

            // The current text is preselected; when it is not in the list, the first item is used.
            selected_index = list.indexOf(workTypeText);
        } else if (rbByPlan.isChecked()) {
            list.clear();
            for (WorkType type : workTypes) {
                if (type.getPlanType() != 1) {
                    continue;
                }

                list.add(type.getTypeName());
            }

            selected_index = list.indexOf(workTypeText);
        } else {
            selected_index = 0;
        }

        final String[] items = list.toArray(new String[0]);
        if (items.length == 0) {
            return;
        }

        final String[] selected_item = {""};
        if (selected_index < 0) {
            selected_index = 0;
        }

        selected_item[0] = items[selected_index];

        androidx.appcompat.app.AlertDialog.Builder dailog = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogTheme);

        dailog.setCancelable(true);

        dailog.setSingleChoiceItems(items, selected_index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                selected_item[0] = items[i];
            }
        });

        dailog.setPositiveButton(R.string.add_task_detail_choose, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Only the name is stored. uploadSheel looks up the record by this name and
                // planType.
                workTypeEdit.setText(selected_item[0]);
            }
        });
        dailog.show();
    }

    /**
     * Entry point of the upload chain after validation. When attachments are enabled they go
     * first, after requireLogin; otherwise the chain goes straight to the device sheets in picMode
     * "0", or to the pictures.
     */
    private void submitWithFiles() {
        boolean enableFile = fileEnabled;
        if (enableFile) {
            showProgress(this, getString(R.string.add_task_upload_file));
            AppUtils.requireLogin(localDb, this, new ActionCallback2() {
                @Override
                public void onSuccess() {
                    uploadFiles();
                }
            });
        } else {
            if(picMode.equals("0")) {
                uploadDevicesAll();
            }else {
                uploadPics();
            }
        }
    }

    /**
     * Builds one work sheet for a device from the form and sends it as request 34 with queryType
     * 1. procMsg's handling of the reply moves on to the next device.
     */
    private void uploadSheel(Device device) {
        Map<String, String> stringStringMap = new HashMap();
        WorkSheel workSheel = new WorkSheel();
        String uid = StringUtils2.generateUuid();
        // When attachments are enabled, the first sheet reuses fileNamePrefix as its uid, the same
        // prefix used in the uploaded attachment names. Every later sheet gets a fresh UUID.
        if (fileEnabled && deviceUploadIndex == 0) {
            uid = fileNamePrefix;
        }

        // The field text is normalised before use. Empty results are rejected further down, after
        // the sheet is partly built.
        String start_time = AppUtils.normalizeDateTime(startTimeEdit.getText().toString().trim());
        String end_time = AppUtils.normalizeDateTime(endTimeEdit.getText().toString().trim());
        workSheel.setUid(uid);
        workSheel.setCompanyNo(device.getCompanyNo());
        workSheel.setStationNo(device.getStationNo());
        workSheel.setDeviceNo(device.getDeviceNo());
        workSheel.setPlanType(planType);

        // Station type 1 or a positive config "699" sends the coordinates held in destLat and
        // destLng.
        if (stationType == 1 || gpsConfig > 0) {
            workSheel.setDestB(destLat);
            workSheel.setDestL(destLng);
        }

        // Station type 2 sends the picked location together with its address.
        if (stationType == 2) {
            workSheel.setDestB(destLat);
            workSheel.setDestL(destLng);
            workSheel.setDestAddr(destAddress);
        }

        // The work type is looked up by the displayed name and planType. If nothing matches, the
        // sheet carries no work type.
        WorkType workType = localDb.getWorkType(workTypeEdit.getText().toString().trim(), planType);

        if (workType != null) {
            workSheel.setWorkType((int) workType.getType());
        }

        if (!StringUtils2.isListEmpty(carrierList)) {
            workSheel.setCarrier(carrierId);
        }
        workSheel.setContent(notesEdit.getText().toString());

        Date currentDate = new Date();
        Timestamp currentTimestamp = new Timestamp(currentDate.getTime());
        workSheel.setStarttime(AppUtils.toTimestamp(start_time));
        workSheel.setEndtime(AppUtils.toTimestamp(end_time));

        // Each person entry adds one image record and one worker record. The file name is the path
        // with picDir removed, so picDir + abc_1.jpg becomes abc_1.jpg, and an entry without a
        // picture gives an empty name.
        if (!picMode.equals("0") && !allocateMode) {
            List<ImgFile> imgFileList = new ArrayList<>();
            List<EntryWorker> entryWorkerList = new ArrayList<>();
            for (AddTaskPicData pic : picDataList) {
                String fileName = pic.getImg_path();
                fileName = fileName.replace(picDir, "");
                ImgFile imgFile = new ImgFile();
                imgFile.setSheeluid(uid);
                imgFile.setFileindex(pic.getIndex());
                imgFile.setFiletype(0);
                imgFile.setFilename(fileName);
                imgFile.setLockno(device.getDeviceNo());
                imgFileList.add(imgFile);

                EntryWorker entryWorker = new EntryWorker();
                entryWorker.setImgFile(fileName);
                entryWorker.setSheeluid(uid);
                entryWorker.setWorkerindex(pic.getIndex());
                entryWorker.setWorkerPhone(pic.getPhone());
                entryWorker.setWorkerId(pic.getPid());
                entryWorker.setWorkerName(pic.getPic_name());
                entryWorkerList.add(entryWorker);
            }
            workSheel.setImgFiles(imgFileList);
            workSheel.setWorkers(entryWorkerList);
        }

        // Each missing time gets its own toast, then progress is hidden and the chain stops
        // without sending this sheet.
        if (start_time.isEmpty() | end_time.isEmpty()) {
            if (start_time.isEmpty()) {
                MessageUtils.showToastText(0, getString(R.string.nostarttime));
            }
            if (end_time.isEmpty()) {
                MessageUtils.showToastText(0, getString(R.string.noendtime));
            }
            dismissProgress();
            return;
        }

        // In worker mode the chosen workers become the sheet's worker list, with indexes counted
        // from 0 in list order.
        if (workerEnabled) {
            int workerIndex = 0;
            for (EntryWorker worker : workers) {
                worker.setSheeluid(uid);
                worker.setWorkerindex(workerIndex);
                workerIndex ++;
            }

            workSheel.setWorkers(workers);
        }

        // Each attachment adds a record with file type 11, indexes 0, 1, and so on, and the name
        // of its cache copy. The same records are added to every device's sheet.
        if (fileEnabled) {
            List<ImgFile> imgFileList = workSheel.getImgFiles() != null ? workSheel.getImgFiles() : new ArrayList<>();
            int fileType = 11;
            int fileIndex = 0;
            for (String path: uploadFilePaths) {
                ImgFile imgFile = new ImgFile();
                imgFile.setSheeluid(uid);
                imgFile.setFileindex(fileIndex);
                imgFile.setFiletype(fileType);
                imgFile.setFilename(StringUtils2.getFileNameFromPath(path));
                imgFile.setLockno(device.getDeviceNo());
                imgFileList.add(imgFile);
                fileIndex++;
            }

            workSheel.setImgFiles(imgFileList);
        }

        // The entry unit is set only once a unit has been chosen, which OK requires in worker
        // mode.
        if (workUnit != null) {
            workSheel.setEntryUnit(workUnit.unitNo);
        }

        // When first authorisation is enabled, it starts at state 1, except for plan sheets
        // (planType 1).
        boolean firstAuthEnabled = this.firstAuthEnabled;
        if (firstAuthEnabled && 1 != workSheel.getPlanType().intValue()) {
            workSheel.setFirstAuthState((short) 1);
        }

        // When allocation is enabled, allocation mode sets allocatState to 1 and forces the
        // first-auth state back to 0; otherwise allocatState is 0.
        boolean allocatEnabled = AppUtils.isAllocateEnabled(localDb);
        if (allocatEnabled) {
            short allocatState = 0;
            if (allocateMode) {
                workSheel.setFirstAuthState((short) 0);
                allocatState = 1;
            }
            workSheel.setAllocatState((short) allocatState);
        }
        JsonQueryInfo jsonQueryInfo = NetworkUtil.buildQuery(34, stringStringMap, "");
        jsonQueryInfo.queryType = 1;
        jsonQueryInfo.obj = workSheel;
        procJson(jsonQueryInfo);
    }

    /**
     * Starts the device-sheet stage from index 0. With a valid session, it collects the checked
     * devices and begins uploadDevices, or shows a toast when none are checked. With an invalid
     * session and no logout, it broadcasts a login request and tries once more after 1000 ms.
     */
    private void uploadDevicesAll() {
        deviceList.clear();
        deviceUploadIndex = 0;
        if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(localDb)) {
            deviceList = collectCheckedDevices();
            if (deviceList.size() <= 0) {
                MessageUtils.showToastText(0, getString(R.string.add_task_nodevices));
            } else {
                showProgress(this, getString(R.string.add_task_detail_uploading));
                uploadDevices();
            }
        } else if (AppUtils.isNetworkAvailable() && !AppUtils.isLoggedOut(localDb)) {
            Intent intent = new Intent("www.quaroren.com.login_service");
            sendBroadcast(intent);

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(localDb)) {
                        deviceList = collectCheckedDevices();
                        if (deviceList.size() <= 0) {
                            MessageUtils.showToastText(0, getString(R.string.add_task_nodevices));
                        } else {
                            showProgress(AddTaskDetailActivity.this, getString(R.string.add_task_detail_uploading));
                            uploadDevices();
                        }
                    }
                }
            };

            ZimaApplication.getMainHandler().postDelayed(r, 1000);
        }
    }

    /**
     * Shows the picked coordinates and address. A null coordinate appears as the text null through
     * string concatenation.
     */
    private void showLocation() {
        latView.setText("" + destLat);
        lngView.setText("" + destLng);
        locationTitleView.setText(destAddress);
    }

    /**
     * Applies in visitor mode only: plan type 0 labels the notes "Working Detail", and every other
     * plan type labels them "Trouble Ticket Number".
     */
    private void setNotesHint(int planType) {
        if (!visitorEnabled) {
            return;
        }

        String hintNotes;
        switch (planType) {
            case 0:
                hintNotes = "Working Detail";
                break;
            default:
                hintNotes = "Trouble Ticket Number";
        }

        notesTitleView.setText(hintNotes);
        notesLayout.setHint(hintNotes);
        notesEdit.setHint(hintNotes);
    }

    /**
     * Resets both time fields for the chosen plan type. Type 0 uses config "717". Other types use
     * "723", falling back to "717" when "723" is not positive. When the chosen value is not
     * positive, the previous defaults are kept but still written back into the fields.
     */
    private void setDefaultTimes(int planType) {
        int type0Minutes = AppUtils.getConfigInt(localDb, "717");
        switch (planType) {
            case 0:
                if (type0Minutes > 0) {
                    Timestamp now = StringUtils2.getCurrentTimestamp();
                    defaultStartTime = DateTimePickerDialogHelper.formatTimestampOffset(now, 0);
                    defaultEndTime = DateTimePickerDialogHelper.formatTimestampOffset(now, type0Minutes);
                }
                break;
            default:
                int plan1Minutes = AppUtils.getConfigInt(localDb, "723");
                if (plan1Minutes > 0) {
                    Timestamp nowPlan = StringUtils2.getCurrentTimestamp();
                    defaultStartTime = DateTimePickerDialogHelper.formatTimestampOffset(nowPlan, 0);
                    defaultEndTime = DateTimePickerDialogHelper.formatTimestampOffset(nowPlan, plan1Minutes);
                } else {
                    if (type0Minutes > 0) {
                        Timestamp nowFallback = StringUtils2.getCurrentTimestamp();
                        defaultStartTime = DateTimePickerDialogHelper.formatTimestampOffset(nowFallback, 0);
                        defaultEndTime = DateTimePickerDialogHelper.formatTimestampOffset(nowFallback, type0Minutes);
                    }
                }

        }

        startTimeEdit.setText(defaultStartTime);
        endTimeEdit.setText(defaultEndTime);
    }

    /**
     * Stores the unit used as the sheet's entry unit and shows its name; OK checks that field in
     * worker mode.
     */
    private void setWorkUnit(WorkUnit unit) {
        workUnit = unit;
        unitEdit.setText(unit.name);
    }

    /**
     * Shows row 1 plus rows 2 up to picCount, and only the delete button of the last visible row,
     * so rows are always removed from the end. For example, 3 shows rows 1 to 3 with only del3
     * visible, and 1 shows row 1 alone with no delete button.
     */
    void showPicViews(int picCount) {
        picRl1.setVisibility(View.VISIBLE);
        picRl2.setVisibility(View.GONE);
        picRl3.setVisibility(View.GONE);
        picRl4.setVisibility(View.GONE);
        picRl5.setVisibility(View.GONE);
        picDel1View.setVisibility(View.GONE);
        if (picCount >= 2) {
            picRl2.setVisibility(View.VISIBLE);
            picDel2View.setVisibility(View.VISIBLE);
        }

        if (picCount >= 3) {
            picRl3.setVisibility(View.VISIBLE);
            picDel2View.setVisibility(View.GONE);
            picDel3View.setVisibility(View.VISIBLE);
        }

        if (picCount >= 4) {
            picRl4.setVisibility(View.VISIBLE);
            picDel3View.setVisibility(View.GONE);
            picDel4View.setVisibility(View.VISIBLE);
        }

        if (picCount >= 5) {
            picRl5.setVisibility(View.VISIBLE);
            picDel4View.setVisibility(View.GONE);
            picDel5View.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles three results: the image selector (2), the map (999) and the file picker (3456).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The base class's static zimaBaseShowPwd flag is cleared on every result, before the
        // request code is checked.
        ZimaBaseActivity.zimaBaseShowPwd = false;
        // -1 is RESULT_OK. The first selected path becomes the pending picture and is previewed in
        // the open picture dialog.
        if (requestCode == 2 && resultCode == -1) {
            selectedPaths = data.getStringArrayListExtra("select_result");
            selectedPicPath = selectedPaths.get(0);
            AppUtils.loadImage(selectedPicPath, this, dialogPicView);
        }

        if (requestCode == 999) {
            if (data == null) {
                return;
            }
            destAddress = data.getStringExtra("addr");
            // Missing extras default to 0, which the OK check treats as no location for station
            // type 2.
            destLng = data.getDoubleExtra("lng", 0);
            destLat = data.getDoubleExtra("lat", 0);
            showLocation();
        }

        if (requestCode == 3456) {
            if (data == null) {
                return;
            }

            Uri uri = data.getData();
            String uriStr = uri.toString();
            // A URI already in the list is rejected with a toast, so each document is attached at
            // most once.
            if (!StringUtils2.isEmpty(uriStr)) {
                for (Uri item: fileUris) {
                    String anotherUri = item.toString();
                    if (StringUtils2.isStringEqual(anotherUri, uriStr)) {
                        MessageUtils.showToastText(0, getString(R.string.hint_select_file_dul));
                        return;
                    }
                }
            }

            String fileName = AppUtils.getPathFromUri(uri, this);
            String ext = StringUtils2.getFileExtension(fileName);
            // Only extensions that isSupportedFileType accepts are added to the list.
            if (! StringUtils2.isSupportedFileType(ext)) {
                MessageUtils.showToastText(0, getString(R.string.hint_select_file_type));
                return;
            }

            fileUris.add(uri);
            fileAdapter.notifyDataSetChanged();
        }
    }

    /**
     * OK runs the validation chain below. The other cases open dialogs or pickers, change the
     * person row count, or switch the plan type.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ok:
                AppUtils.hideSoftKeyboard(this, this.notesEdit);

                // Validation runs in this order: checked devices, person entries, work type, unit
                // (worker mode), carrier, location (station type 2), start and end times and their
                // range, then notes. The first failure shows a toast and stops.
                deviceList = collectCheckedDevices();
                if (deviceList.size() == 0) {
                    MessageUtils.showToastText(0, getString(R.string.add_task_detail_ch_device));
                    return;
                }
                boolean isPhoneEmpty = false;

                // Every incomplete person row is marked before returning, not just the first one.
                // The check is skipped in picMode "0" and in allocation mode.
                if (!picMode.equals("0") && !allocateMode) {
                    for (AddTaskPicData picData : picDataList) {
                        if (!picData.isOk()) {
                            setPicError(picData.getIndex());
                            isPhoneEmpty = true;
                        }
                    }
                }

                if (isPhoneEmpty) {
                    return;
                }

                String work_type_text = workTypeEdit.getText().toString().trim();
                if (work_type_text.isEmpty()) {
                    MessageUtils.showToastText(0, getString(R.string.add_task_detail_ch_type));
                    return;
                }

                if (workerEnabled) {
                    if (unitEdit.getText().toString().trim().isEmpty()) {
                        MessageUtils.showToastText(0, getString(R.string.add_task_select_unit));
                        return;
                    }
                }

                if (carrierId == null && carrierEnabled) {
                    MessageUtils.showToastResource(0, R.string.add_task_carrier1);
                    return;
                }

                if (stationType == 2) {
                    // A null or zero longitude counts as no location.
                    if (destLng == null || destLng == 0) {
                        MessageUtils.showToastText(0, getString(R.string.gps_get_location));
                        return;
                    }
                }

                if (startTimeEdit.getText().toString().trim().isEmpty()) {
                    MessageUtils.showToastText(0, getString(R.string.add_task_detail_ch_starttime));
                    return;
                }

                if (endTimeEdit.getText().toString().trim().isEmpty()) {
                    MessageUtils.showToastText(0, getString(R.string.add_task_detail_ch_endtime));
                    return;
                }

                if (!AppUtils.isTimeRangeValid(startTimeEdit.getText().toString().trim(), endTimeEdit.getText().toString().trim())) {
                    MessageUtils.showToastText(0, getString(R.string.add_task_detail_err_time));
                    return;
                }

                String notes = notesEdit.getText().toString().trim();
                if (notes.isEmpty()) {
                    MessageUtils.showToastText(0,
                            getString(ptwEnabled ? R.string.add_task_detail_ac_number: R.string.add_task_detail_ch_notes));
                    return;
                }

                // A non-empty holiday notice asks for confirmation; only the secondary choice
                // continues with the submission.
                String holidayNotice = AppUtils.getHolidayNotice(localDb, startTimeEdit.getText().toString().trim(),
                        endTimeEdit.getText().toString().trim());

                if(!StringUtils2.isEmpty(holidayNotice)) {
                    holidayNotice = holidayNotice + getString(R.string.holiday_wanna_new);
                    AppUtils.showConfirmDialog(this, holidayNotice, new StateCallback() {
                        @Override
                        public void onPrimaryState() {
                        }

                        @Override
                        public void onSecondaryState() {
                            submitWithFiles();
                        }
                    });

                    return;
                }

                submitWithFiles();
                break;
            case R.id.show_station:
                openStationDetail();
                break;
            case R.id.cancel:
                finish();
                break;
            case R.id.pic_add_file:
                openFilePicker();
                break;
            case R.id.pic_add_user:
                showWorkerDialog();
                break;
            case R.id.pic_add:
                // Adds one row, up to five. The new entry gets index picCount-1, so going from 2
                // to 3 rows inserts entry 2 at position 2. A sixth press shows a toast and keeps
                // the count at 5.
                picCount++;
                if (picCount > 5) {
                    MessageUtils.showToastText(0, getString(R.string.add_task_detail_five_pic));
                    picCount = 5;
                } else {
                    picDataList.add(picCount - 1, new AddTaskPicData(picCount - 1));
                }
                showPicViews(picCount);
                break;
            case R.id.pic_del1:
                // Each delete sets the count to the number of rows in front of it and removes the
                // entry at that position; only the last row's delete button is visible.
                picCount = 0;
                removePic(0);
                showPicViews(picCount);
                break;
            case R.id.pic_del2:
                picCount = 1;
                removePic(1);
                showPicViews(picCount);
                break;
            case R.id.pic_del3:
                picCount = 2;
                removePic(2);
                showPicViews(picCount);
                break;
            case R.id.pic_del4:
                picCount = 3;
                removePic(3);
                showPicViews(picCount);
                break;
            case R.id.pic_del5:
                picCount = 4;
                removePic(4);
                showPicViews(picCount);
                break;
            case R.id.pic_next1:
                savePicName(pic1Edit, 0);
                break;
            case R.id.pic_next2:
                savePicName(pic2Edit, 1);
                break;
            case R.id.pic_next3:
                savePicName(pic3Edit, 2);
                break;
            case R.id.pic_next4:
                savePicName(pic4Edit, 3);
                break;
            case R.id.pic_next5:
                savePicName(pic5Edit, 4);
                break;
            case R.id.work_type:
                showWorkTypeDialog();
                break;
            case R.id.carrier:
                showCarrierDialog();
                break;
            case R.id.start_time:
                showDatePicker(defaultStartTime, startTimeEdit);
                break;
            case R.id.end_time:
                showDatePicker(defaultEndTime, endTimeEdit);
                break;
            case R.id.get_location_ll:
                openMap();
                break;
            case R.id.rb1:
                // Switching plan type clears the work type, because the two lists hold different
                // types, and resets the times and the notes hint.
                planType = 0;
                workTypeEdit.setText("");
                setDefaultTimes(planType);
                setNotesHint(planType);
                break;
            case R.id.rb2:
                planType = 1;
                workTypeEdit.setText("");
                setDefaultTimes(planType);
                setNotesHint(planType);
                break;
            case R.id.unittext:
                showUnitDialog();
                break;
        }
    }

    /**
     * Order matters here: readIntentData opens the database, initViews binds the views that
     * loadStationInfo and the mode setup use, and picCount is set before showPicViews.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_task_detail);
        readIntentData();
        firstAuthEnabled = AppUtils.isFirstAuthEnabled(localDb);

        // The carrier list arrives asynchronously, so the carrier dialog stays closed until this
        // has finished.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                carrierList = localDb.getCarriers();
            }
        });

        initViews();

        // With permits, two rows start visible and the second row is labelled as the permit.
        if (AppUtils.isPermitEnabled(localDb)) {
            picCount = 2;
            pic2Edit.setHint(R.string.task_detail_permit);
            picLayout2.setHint(getString(R.string.task_detail_permit) );
        }
        showPicViews(picCount);
        loadStationInfo();

        boolean canAllocate = AppUtils.canAllocate(localDb);
        boolean canNotAllocate = AppUtils.canNotAllocate(localDb);
        carrierEnabled = AppUtils.hasCarrierEnabled(localDb);
        workerEnabled = AppUtils.isWorkerMode(localDb);
        ptwEnabled = AppUtils.isPtwMode(localDb);
        visitorEnabled = AppUtils.isVisitorMode(localDb);
        // Attachments are offered in visitor mode and in worker mode.
        fileEnabled = visitorEnabled || workerEnabled;
        if (workerEnabled) {
            queryCentra();
            // Worker mode replaces person pictures with a worker list. picMode is forced to "0"
            // after loadStationInfo has created the person entries, so their checks and uploads
            // are skipped.
            picMode = "0";
            picLayout.setVisibility(View.GONE);
            picCentraLayout.setVisibility(View.VISIBLE);
            unitEdit.setVisibility(View.VISIBLE);
            workers = new ArrayList<EntryWorker>();
            workerAdapter = new WorkerListAdapter(this, workers);
            workersListView.setAdapter(workerAdapter);
        } else {
            picCentraLayout.setVisibility(View.GONE);
            unitEdit.setVisibility(View.GONE);
            unitLayoutHolder.setVisibility(View.GONE);
        }

        if (fileEnabled) {
            fileCentraLayout.setVisibility(View.VISIBLE);
            fileUris = new ArrayList<Uri>();
            fileAdapter = new FileListAdapter(this, fileUris);
            filesListView.setAdapter(fileAdapter);
        } else {
            fileCentraLayout.setVisibility(View.GONE);
        }

        if (!carrierEnabled) {
            carrierLayout.setVisibility(View.GONE);
        }

        if (ptwEnabled) {
            notesTitleView.setText("PTW Ref No");
            notesLayout.setHint("PTW Ref No");
            notesEdit.setHint("PTW Ref No");
        }

        if (visitorEnabled) {
            picLayout1.setHint("Coordinator");
            picLayout2.setHint("Visitor 1");
            picLayout3.setHint("Visitor 2");
            picLayout4.setHint("Visitor 3");
            picLayout5.setHint("Visitor 4");
            pic1Edit.setHint("Coordinator");
            pic2Edit.setHint("Visitor 1");
            pic3Edit.setHint("Visitor 2");
            pic4Edit.setHint("Visitor 3");
            pic5Edit.setHint("Visitor 4");
        }

        setNotesHint(0);
        String allocateTitle = getString(R.string.task_type_allocat_msg);
        // Users allowed both kinds choose in a dialog; the secondary choice enters allocation mode
        // and hides the plan radio and the person rows. Until a choice is made, allocateMode stays
        // false.
        if (canAllocate && canNotAllocate) {
            AppUtils.showConfirmDialog(activity, getString(R.string.warning), allocateTitle,
                    getString(R.string.task_type_allocat), getString(R.string.task_type_no_allocat), new StateCallback() {
                        @Override
                        public void onPrimaryState() {
                            allocateMode = false;
                        }

                        @Override
                        public void onSecondaryState() {
                            allocateMode = true;
                            rbByPlan.setVisibility(View.GONE);
                            picLayout.setVisibility(View.GONE);
                        }
                    });
        }

        // Users who may only allocate go straight into allocation mode.
        if (canAllocate && !canNotAllocate) {
            allocateMode = true;
            rbByPlan.setVisibility(View.GONE);
            picLayout.setVisibility(View.GONE);
        }

        if (!canAllocate && canNotAllocate) {
            allocateMode = false;
        }

        // With neither permission, only a toast is shown and the screen stays open.
        if (!canAllocate && !canNotAllocate) {
            showToast(getString(R.string.home_permission_holder_no_auth));
        }
    }

    /**
     * Removes the cached pictures for this prefix and the attachment copies when the screen goes
     * away.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        AppUtils.cleanCache(fileNamePrefix);
        AppUtils.deleteFiles(uploadFilePaths);
    }

    /**
     * Code 101 comes from pickImage. When permission is granted the selector is opened again; a
     * denial does nothing further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * A non-zero arg1 hides the progress and, for request 17190, also closes the screen.
     */
    @Override
    public void preProcMsg(Message paramMessage) {
        super.preProcMsg(paramMessage);
        if (paramMessage.arg1 != 0) {
            dismissProgress();
            if (paramMessage.what == 17190) {
                finish();
            }
        }
    }

    /**
     * Replies to this screen's requests: 34 continues the device loop, 17190 saves the returned
     * data and closes the screen, and 26637 stores centraData. Afterwards the message goes to the
     * base class, unless a null reply returned false first.
     */
    @Override
    public boolean procMsg(Message paramMessage) {
        if (paramMessage.what == 34) {
            RetInfo retInfo = (RetInfo) paramMessage.obj;
            // A null reply stops the chain, and the remaining devices are not sent.
            if (retInfo == null) {
                dismissProgress();
                AppUtils.handleNetError();
                return false;
            }

            // The index is advanced before calling uploadDevices, so that call sends the next
            // device or finishes the stage.
            deviceUploadIndex++;
            uploadDevices();
        }

        if (paramMessage.what == 17190) {
            RetInfo retInfo = (RetInfo) paramMessage.obj;
            if (retInfo == null) {
                dismissProgress();
                return false;
            }

            // finish is called from the save callback, so the data is stored before the screen
            // closes.
            AppUtils.saveRetData((RetData) retInfo.object, localDb, new AppUtils.OnFinishCallback() {
                @Override
                public void onFinish() {
                    finish();
                    dismissProgress();
                }
            });
        }

        if (paramMessage.what == 26637) {
            RetInfo retInfo = (RetInfo) paramMessage.obj;
            // Progress is hidden whether or not the reply is null.
            dismissProgress();
            if (retInfo == null) {
                return false;
            }

            centraData = (CentraRet) retInfo.object;
        }

        return super.procMsg(paramMessage);
    }

    /**
     * Horizontal strip of device chips backed by device2List. A chip's look reflects its checked
     * flag, and tapping the chip toggles the flag.
     */
    private class DeviceAdapter
            extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder>
    {
        /**
         * Scratch value holding the text being bound.
         */
        private String lastDeviceName;

        private DeviceAdapter() {}

        @Override
        public void onBindViewHolder(DeviceAdapter.DeviceViewHolder holder, final int position)
        {
            if (device2List != null)
            {
                Device2 device2 = (Device2) device2List.get(position);
                Device device = device2.getDevice();
                if (device != null)
                {
                    String deviceName = device.getDevicename();
                    // The name is shown as marker + name + marker, with the marker taken from
                    // AppUtils.getMarker.
                    this.lastDeviceName = AppUtils.getMarker(deviceName);
                    this.lastDeviceName = (this.lastDeviceName + deviceName + this.lastDeviceName);
                    holder.deviceNameView.setText(this.lastDeviceName);
                    holder.deviceNameView.setBackgroundResource(R.drawable.btn_seleted_focus);

                    holder.deviceNameView.setTextColor(AppUtils.getColor(AddTaskDetailActivity.this, R.color.colorAccent));
                    String deviceId = device.getDeviceId();
                    // Devices without a device id get the not-bound flag.
                    if (deviceId != null && !deviceId.isEmpty()) {
                        holder.flagView.setVisibility(View.GONE);
                    } else {
                        holder.flagView.setText(R.string.device_not_bind);
                        holder.flagView.setVisibility(View.VISIBLE);
                    }

                    // Devices that are unavailable given the running sheets are greyed and
                    // unchecked during binding, so the initial all-checked state holds only for
                    // available devices.
                    if (!StringUtils2.isDeviceAvailable(device, workSheels, localDb)) {
                        holder.deviceNameView.setBackgroundResource(R.drawable.btn_seleted_nomal);
                        holder.deviceNameView.setTextColor(getResources().getColor(R.color.dark_grey));

                        device2List.get(position).setChecked(false);
                    } else {
                        if (device2List.get(position).isChecked()) {
                            holder.deviceNameView.setBackgroundResource(R.drawable.btn_seleted_focus);
                            holder.deviceNameView.setTextColor(getResources().getColor(R.color.colorAccent));
                        } else {
                            holder.deviceNameView.setBackgroundResource(R.drawable.btn_seleted_nomal);
                            holder.deviceNameView.setTextColor(getResources().getColor(R.color.dark_grey));
                        }
                    }

                    holder.deviceNameView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View paramAnonymousView)
                        {
                            // The position is captured at bind time. The click reads the wrapper
                            // again and rechecks availability.
                            Device2 device2 = device2List.get(position);
                            Device device = device2.getDevice();
                            boolean isDeviceSelectable = StringUtils2.isDeviceAvailable(device, workSheels, localDb);

                            boolean checked =  true;
                            // Unchecking is always allowed. Checking an unavailable device shows a
                            // toast and leaves it unchecked.
                            if (device2.isChecked()) {
                                checked = false;
                            } else {
                                if (!isDeviceSelectable) {
                                    String message = device2.getDevice().getDevicename() + getString(R.string.device_must_finish);
                                    AppUtils.showLongToast(AddTaskDetailActivity.this, message);
                                    return;
                                }
                                checked = true;
                            }

                            if (checked) {
                                holder.deviceNameView.setBackgroundResource(R.drawable.btn_seleted_focus);
                                holder.deviceNameView.setTextColor(getResources().getColor(R.color.colorAccent));
                            } else {
                                holder.deviceNameView.setBackgroundResource(R.drawable.btn_seleted_nomal);
                                holder.deviceNameView.setTextColor(getResources().getColor(R.color.dark_grey));
                            }

                            device2.setChecked(checked);
                        }
                    });
                }
            }
        }

        @Override
        public int getItemCount()
        {
            // Returns 0 when the list is null.
            if (AddTaskDetailActivity.this.device2List != null) {
                return AddTaskDetailActivity.this.device2List.size();
            }
            return 0;
        }

        @Override
        public DeviceAdapter.DeviceViewHolder onCreateViewHolder(ViewGroup paramAnonymousViewGroup, int paramAnonymousInt)
        {
            return new DeviceAdapter.DeviceViewHolder(LayoutInflater.from(AddTaskDetailActivity.this)
                    .inflate(R.layout.list_item_device, paramAnonymousViewGroup, false));
        }

        /**
         * Holds the name and flag views of one list_item_device row.
         */
        class DeviceViewHolder
                extends RecyclerView.ViewHolder
        {
            TextView deviceNameView;
            TextView flagView;

            DeviceViewHolder(View paramView)
            {
                super(paramView);
                this.deviceNameView = ((TextView) paramView.findViewById(R.id.device_Name));
                this.flagView = ((TextView) paramView.findViewById(R.id.flag));
                RelativeLayout localRelativeLayout = (RelativeLayout) paramView.findViewById(R.id.rl);
            }
        }
    }
}
