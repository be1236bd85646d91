/*
 * Lets an operator pick a station and one of its devices, bind the lock that KeyService currently
 * reports to that device, and initialize or reset that lock's key, writing the key through the
 * inherited deviceManager and reporting it to the server. Stations and devices are read from
 * LocalDatabase first and are requested per company from the server when the local tables hold
 * none. The search box re-filters the station list in place. Every server call is a JsonQueryInfo
 * built by NetworkUtil.buildQuery with a numeric code and passed to procJson, and procMsg branches
 * on msg.what values equal to those codes, while lock events arrive separately through
 * procDeviceMsg. The init, reset and bind flows share randomKey, lockNKey, initMode, initFlow and
 * KeyService's static lockState and currentDevice, so each flow is a chain of request, reply,
 * device command, device event and upload, and a failed upload is saved locally so it can be sent
 * again.
 */
package com.quaroren.zima;

import android.app.Dialog;
import android.app.SearchManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.quaroren.zima.adapter.StationAdapter;
import com.quaroren.zima.ble.BleManager;
import com.quaroren.zima.data.entity.Company;
import com.quaroren.zima.data.entity.Device;
import com.quaroren.zima.data.entity.Device2;
import com.quaroren.zima.data.entity.InitOrResetNKey;
import com.quaroren.zima.data.entity.JsonQueryInfo;
import com.quaroren.zima.data.entity.KeyboardPwd;
import com.quaroren.zima.data.entity.LockNKey;
import com.quaroren.zima.data.entity.LockParamsTemp;
import com.quaroren.zima.data.entity.OperFuncAuth;
import com.quaroren.zima.data.entity.PrintInfo;
import com.quaroren.zima.data.entity.RetInfo;
import com.quaroren.zima.data.entity.Station;
import com.quaroren.zima.data.entity.Station2;
import com.quaroren.zima.LocalDatabase;
import com.quaroren.zima.http.HttpUtil;
import com.quaroren.zima.http.TextCallback;
import com.quaroren.zima.service.KeyBinder;
import com.quaroren.zima.service.KeyService;
import com.quaroren.zima.tools.SharedPreferencesTools;
import com.quaroren.zima.tools.StateCallback;
import com.quaroren.zima.util.AppUtils;
import com.quaroren.zima.util.MessageUtils;
import com.quaroren.zima.util.NetworkUtil;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zima.util.UpdateChecker;
import com.quaroren.zima.util.ZL;
import com.quaroren.zimaemnew.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * deviceManager, procJson, preProcMsg and zimaBaseShowPwd are not declared here and come from
 * ZimaBaseActivity; the View.OnClickListener interface routes the five action buttons into one
 * onClick switch.
 */
public class BindDeviceActivity extends ZimaBaseActivity implements View.OnClickListener {

    /**
     * Containers of the bind, init and reset buttons; refreshButtonStates hides a whole container,
     * not just its button, when the operator lacks that function's authorization.
     */
    RelativeLayout okLayout;
    RelativeLayout modifyLayout;
    RelativeLayout modify2Layout;
    /**
     * True only while a reset is running (set by startReset, cleared by startInit and by a 2176
     * reply with no result); when the lock reports the key change as finished, procDeviceMsg uses
     * it to choose uploadResetNKey over uploadInitNKey.
     */
    boolean initMode = false;
    /**
     * Set by startInit and cleared by startReset and bindLock; pwdErrorMessage uses it to decide
     * whether a lock-password error during init offers a retry dialog.
     */
    boolean initFlow = false;
    /**
     * Picks the init path: true sends queryLockParams (26520) first, false calls bindLock (37)
     * directly. No line in this class assigns it after this initializer.
     */
    boolean useNewFlow = true;
    /**
     * Guards the one-time wipe of the local station table in the 26 reply, so that replies for
     * several companies are appended to each other instead of each clearing the stations saved by
     * the one before.
     */
    private boolean stationTableCleared = false;
    /**
     * Numbers of the companies of type 0, filled in onCreate before any station is loaded; when
     * empty, no stations or devices are loaded and refreshButtonStates starts a login instead.
     */
    private List<String> companyNos;
    // --- KeyService related ---
    private Intent serviceIntent;
    /**
     * Kept so onDestroy can unbind the same connection that onCreate bound.
     */
    private LockServiceConnection serviceConnection;
    // --- Database and BLE ---
    private LocalDatabase dbHelper;
    /**
     * Null until LockServiceConnection.onServiceConnected runs; the cat_lock button calls
     * connectKey on it.
     */
    private KeyBinder keyBinder;
    private BleManager bleManager;
    // --- UI Controls ---
    private ListView stationListView;
    private RecyclerView deviceRecycler;
    private Button okButton, modifyButton, modify2Button, catLockButton, testKeyButton;
    // --- UI Adapters ---
    private StationAdapter stationAdapter;
    /**
     * Reads device2s directly, so any change to that list must be followed by a notify call on
     * this adapter.
     */
    private DeviceAdapter deviceAdapter;
    /**
     * Registered at the end of onCreate and unregistered in onDestroy.
     */
    private ActionReceiver actionReceiver;

    /**
     * Backs stationAdapter by reference; after a search it holds only the matching stations, so
     * StationItemClickListener positions index into the filtered list. filteredStations is only a
     * scratch list used while rebuilding it.
     */
    private List<Station2> stations = new ArrayList<>();
    private List<Station2> filteredStations = new ArrayList<>();
    /**
     * devices holds the raw Device rows and device2s wraps the same rows with a checked flag for
     * the recycler; both are filled together and cleared together.
     */
    private List<Device> devices = new ArrayList<>();
    private List<Device2> device2s = new ArrayList<>();
    /**
     * Queue of stored uploads walked by sendNextKey; retryIndex is the position of the next entry
     * to send.
     */
    private List<InitOrResetNKey> pendingKeys;

    /**
     * selectedStation and selectedStation2 are set on a station tap; selectedStation2 is set back
     * to null once devices are found locally, so later 27 replies do not add devices to the list a
     * second time.
     */
    private Station selectedStation;
    private Station2 selectedStation2;
    /**
     * Set only by tapping a device chip and reset to null when the same chip is tapped again; the
     * bind button and printRecord read it.
     */
    private Device selectedDevice;

    private String deviceNo;
    /**
     * The lock's current key as returned by the 2176 reply; it is sent as oldnkey in the reset
     * upload and saved in the stored reset record.
     */
    private String lockNKey;

    boolean showAllStations = false;
    /**
     * Matched as a case-insensitive substring; the empty default matches every station, because
     * contains("") is always true.
     */
    private CharSequence searchQuery = "";
    private TextView emptyText, lock2Text, selectText;
    /**
     * Both dialogs are created lazily on first use and then reused; progressDialog covers device
     * operations and uploadDialog covers server uploads.
     */
    private Dialog progressDialog;
    private Dialog uploadDialog;

    /**
     * Set once the lock reports a finished key change; onDestroy then broadcasts a request to
     * download authorizations.
     */
    private boolean authDownloadPending = false;
    /**
     * Set by queryDeviceAuth just before its request, handed to deviceManager.removeKeys when the
     * 26629 reply arrives, then cleared so later password downloads pass false.
     */
    private boolean pwdDownloadPending = false;

    /**
     * Passwords from the 26629 reply; when the lock confirms the download (event -1879048162) each
     * one is marked downloaded and flagged for upload.
     */
    List<KeyboardPwd> keyboardPwds;
    int retryIndex = 0;
    /**
     * The key being written to the lock: made by AppUtils.newRandom16 or decrypted from the 26520
     * reply. Its MD5 and its encrypted form go to the server, its encoded form goes to the lock,
     * and testKey requires it to be non-empty.
     */
    private String randomKey;


    /**
     * Asks the server (26636) for the selected station's print data; the reply in procMsg passes
     * it to printRecord and closes the upload dialog opened here.
     */
    private void requestPrintInfo() {
        if (selectedStation == null) {
            MessageUtils.showToastText(0, "Please select Station");
            return;
        }
        showUploadDialog(this);
        Map<String, String> params = new HashMap<>();
        params.put("stationNo", selectedStation.getStationNo());
        JsonQueryInfo jsonQueryInfo = NetworkUtil.buildQuery(26636, params, "");
        procJson(jsonQueryInfo);
    }

    /**
     * Enables the bind, init and reset buttons for function ids 103, 104 and 106 respectively.
     * User type 4 gets all three without a lookup; any other user needs an authorization record
     * whose funcLevel is 1. Only the first record returned is checked, so a level-1 record placed
     * later in the list does not enable the button.
     */
    private void refreshButtonStates() {
        if (SharedPreferencesTools.getUserType() != 4) {
            List<OperFuncAuth> list = dbHelper.getOperFuncAuths(103);
            // No record at all means no permission: the button is labelled as unauthorized, made
            // unclickable, and its container hidden.
            if (list == null || list.size() == 0) {
                okButton.setClickable(false);
                okButton.setText(getString(R.string.home_permission_holder_no_auth));
                okLayout.setVisibility(View.GONE);
            } else {
                OperFuncAuth operFuncAuth = list.get(0);
                if (operFuncAuth.getFuncLevel() == 1) {
                    okButton.setText(R.string.bind_bind);
                    okButton.setClickable(true);
                    okLayout.setVisibility(View.VISIBLE);
                } else {
                    okButton.setText(getString(R.string.home_permission_holder_no_auth));
                    okButton.setClickable(false);
                    okLayout.setVisibility(View.GONE);
                }
            }
        } else {
            okButton.setText(R.string.bind_bind);
            okButton.setClickable(true);
            okLayout.setVisibility(View.VISIBLE);
        }
        if (SharedPreferencesTools.getUserType() != 4) {
            List<OperFuncAuth> list = dbHelper.getOperFuncAuths(104);
            if (list == null || list.size() == 0) {
                modifyButton.setClickable(false);
                modifyButton.setText(getString(R.string.home_permission_holder_no_auth));
                modifyLayout.setVisibility(View.GONE);
            } else {
                OperFuncAuth operFuncAuth = list.get(0);
                if (operFuncAuth.getFuncLevel() == 1) {
                    modifyButton.setText(R.string.bind_init_lock);
                    modifyButton.setClickable(true);
                    modifyLayout.setVisibility(View.VISIBLE);
                } else {
                    modifyButton.setText(getString(R.string.home_permission_holder_no_auth));
                    modifyButton.setClickable(false);
                    modifyLayout.setVisibility(View.GONE);
                }
            }
        } else {
            modifyButton.setText(R.string.bind_init_lock);
            modifyButton.setClickable(true);
            modifyLayout.setVisibility(View.VISIBLE);
        }
        if (SharedPreferencesTools.getUserType() != 4) {
            List<OperFuncAuth> list = dbHelper.getOperFuncAuths(106);
            if (list == null || list.size() == 0) {
                modify2Button.setClickable(false);
                modify2Button.setText(getString(R.string.home_permission_holder_no_auth));
                modify2Layout.setVisibility(View.GONE);
            } else {
                OperFuncAuth operFuncAuth = list.get(0);
                if (operFuncAuth.getFuncLevel() == 1) {
                    modify2Button.setText(R.string.bind_init_lock2);
                    modify2Layout.setVisibility(View.VISIBLE);
                    modify2Button.setClickable(true);
                } else {
                    modify2Button.setText(getString(R.string.home_permission_holder_no_auth));
                    modify2Button.setClickable(false);
                    modify2Layout.setVisibility(View.GONE);
                }
            }
        } else {
            modify2Button.setText(R.string.bind_init_lock2);
            modify2Layout.setVisibility(View.VISIBLE);
            modify2Button.setClickable(true);
        }

        // With no company numbers nothing can be listed, so a login is requested: a broadcast to
        // the login service when online and not logged out, or, when logged out, a jump to
        // UserLoginActivity that also finishes this screen.
        if (companyNos == null || companyNos.size() == 0) {
            if (AppUtils.isNetworkAvailable() && !AppUtils.isLoggedOut(dbHelper)) {
                Intent intent = new Intent("www.quaroren.com.login_service");
                sendBroadcast(intent);
            }
            if (AppUtils.isLoggedOut(dbHelper)) {
                Intent intent = new Intent(BindDeviceActivity.this, UserLoginActivity.class);
                startActivity(intent);
                MessageUtils.showToastText(0, getString(R.string.caption_no_login));
                finish();
            }

        }
    }

    /**
     * Starts lock initialization after the user confirms. Control returns with the upload dialog
     * still open only when a request was sent; every other path (no lock, Bluetooth off, no
     * network, session renewal) closes the dialog. Example: a lock is present and online but the
     * session is invalid and the user not logged out, so only the login broadcast is sent and the
     * dialog is dismissed at the end.
     */
    private void startInit() {
        initMode = false;
        initFlow = true;
        // lockState 1 makes pwdErrorMessage report errors with the init-specific password message.
        KeyService.lockState = 1;
        showUploadDialog(this);
        if (KeyService.currentDevice != null) {
            // A fresh key is generated before the server is asked; in the 26520 path a key
            // decrypted from the reply replaces it.
            randomKey = AppUtils.newRandom16();
            if (!bleManager.isBluetoothEnabled()) {
                MessageUtils.showToastText(0, getString(R.string.bind_ble_close));
                dismissUpload();
                return;
            }
            if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(dbHelper)) {
                if (useNewFlow)
                    queryLockParams(KeyService.currentDevice.deviceName);
                else
                    bindLock(KeyService.currentDevice.deviceName, randomKey);
                return;
            } else if (AppUtils.isNetworkAvailable() && !AppUtils.isLoggedOut(dbHelper)) {
                Intent intent = new Intent("www.quaroren.com.login_service");
                sendBroadcast(intent);
            } else {
                MessageUtils.showContextToastResource(this, R.string.check_network);
                dismissUpload();
                return;
            }
        } else {
            MessageUtils.showToastText(0, getString(R.string.bind_init_id));
        }
        dismissUpload();
    }

    /**
     * dbHelper must already be set, because StationAdapter receives it here; onCreate therefore
     * calls this only after LocalDatabase.getInstance. The adapters receive the stations and
     * device2s lists by reference.
     */
    private void initViews() {
        stationListView = findViewById(R.id.lv);
        stationAdapter = new StationAdapter(BindDeviceActivity.this, dbHelper, stations);
        stationListView.setAdapter(stationAdapter);
        stationListView.setOnItemClickListener(new StationItemClickListener());

        okButton = findViewById(R.id.ok);
        okButton.setOnClickListener(this);

        modifyButton = findViewById(R.id.modify);
        modifyButton.setOnClickListener(this);

        modify2Button = findViewById(R.id.modify2);
        modify2Button.setOnClickListener(this);

        testKeyButton = findViewById(R.id.testkey);
        testKeyButton.setOnClickListener(this);

        okLayout = findViewById(R.id.ok_rl);
        modifyLayout = findViewById(R.id.modify_rl);
        modify2Layout = findViewById(R.id.modify2_rl);

        deviceRecycler = findViewById(R.id.recycle_view);
        deviceRecycler.setHasFixedSize(true);
        // One span with HORIZONTAL orientation lays the device chips out as a single scrollable
        // row.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
        deviceRecycler.setLayoutManager(staggeredGridLayoutManager);
        deviceAdapter = new DeviceAdapter();
        deviceRecycler.setAdapter(deviceAdapter);

        lock2Text = findViewById(R.id.lock2);
        selectText = findViewById(R.id.lock);
        emptyText = findViewById(R.id.lock_empty);

        catLockButton = findViewById(R.id.cat_lock);
        catLockButton.setOnClickListener(this);
    }

    /**
     * Sends the station's print data and the selected lock's name and id as a GET query to the
     * pdata.do endpoint under the configured base URL. Null fields become empty strings. If
     * encoding throws, the fields not yet encoded stay empty and the request is still sent.
     */
    private void printRecord(PrintInfo printInfo) {
        String dist3 = "";
        String name = "";
        String no = "";
        String dist2 = "";
        String dist1 = "";
        String lock = "";
        String lockid = "";
        try {
            dist3 = URLEncoder.encode(printInfo.dist3 == null ? "" : printInfo.dist3, "UTF-8");
            name = URLEncoder.encode(printInfo.stationName == null ? "" : printInfo.stationName, "UTF-8");
            no = URLEncoder.encode(printInfo.stationId == null ? "" : printInfo.stationId, "UTF-8");
            dist2 = URLEncoder.encode(printInfo.dist2 == null ? "" : printInfo.dist2, "UTF-8");
            dist1 = URLEncoder.encode(printInfo.dist1 == null ? "" : printInfo.dist1, "UTF-8");
            if (selectedDevice != null) {
                lock = URLEncoder.encode(selectedDevice.getDevicename() == null ? "" : selectedDevice.getDevicename(), "UTF-8");
                lockid = URLEncoder.encode(selectedDevice.getDeviceId() == null ? "" : selectedDevice.getDeviceId(), "UTF-8");
            }

        } catch (Exception e) {

        }
        // The eight placeholders take their values in order, so the first one (dist) and the sixth
        // one (dist3) both receive printInfo.dist3.
        String strgetRequest = String.format("dist=%s&name=%s&no=%s&dist1=%s&dist2=%s&dist3=%s&lockname=%s&lockid=%s", dist3, name, no, dist1, dist2, dist3, lock, lockid);
        String strPrintEndPoint = String.format("%spdata.do?%s", SharedPreferencesTools.getUrls(), strgetRequest);
        // Only success or failure is reported as a toast; the response text is not used.
        HttpUtil.fetchText(this, strPrintEndPoint, new TextCallback() {

            @Override
            public void onError(Exception e) {
                MessageUtils.showToastText(0, "Print Error " + e.getMessage());
            }

            @Override
            public void onResult(String text) {
                MessageUtils.showToastText(0, "Print Ok");
            }
        });
    }

    /**
     * Sends the stored upload at retryIndex: type 0 is resent as an init upload (38) and type 1 as
     * a reset upload (2177). The 38 and 2177 replies increment retryIndex and call this again, so
     * the queue is sent one entry at a time. A null entry or any other type sends nothing, which
     * ends the chain there.
     */
    private void sendNextKey(List<InitOrResetNKey> keys) {
        if (retryIndex >= keys.size()) return;

        if (retryIndex < keys.size()) {
            InitOrResetNKey key = keys.get(retryIndex);
            if (key != null) {
                int keyType = key.type;
                if (keyType == 0) {
                    uploadInitNKey(key.getLockId(), key.getRadom16());
                } else if (keyType == 1) {
                    uploadResetNKey(key.getLockId(), key.getLockNKey(), key.getRadom16());
                }
            }
        }
    }

    /**
     * Requires selectedStation2 to be non-null, as set by a station tap. Devices are read from
     * LocalDatabase first. Only when none are stored is a 27 request sent for each company;
     * selectedStation2 is then left set so procMsg can keep the devices whose station number
     * matches it.
     */
    private void loadDevicesForStation() {
        selectText.setText(R.string.bind_select_device);
        devices.clear();
        device2s.clear();
        Station station = selectedStation2.getStation();
        if (station != null) {
            // Replaces the list reference with the database result; procMsg later adds to whatever
            // list this field then holds.
            devices = dbHelper.getDevicesByStation(station.getStationNo());
            for (Device dt : devices) {
                Device2 d = new Device2(dt, false);
                device2s.add(d);
            }
            if (device2s.size() > 0) {
                deviceAdapter.notifyDataSetChanged();
                emptyText.setVisibility(View.INVISIBLE);
                // Clearing the selected station here stops the 27 reply handler from adding
                // devices for it; selectedStation keeps the Station for printing.
                selectedStation2 = null;
            } else {
                deviceAdapter.notifyDataSetChanged();
                emptyText.setVisibility(View.VISIBLE);
                if (companyNos != null && companyNos.size() != 0) {
                    for (String companyNo : companyNos) {
                        loadDevicesByCompany(companyNo);
                    }
                }
            }
        }
    }

    /**
     * Requests the keyboard passwords of one lock (26629); the reply stores them and pushes them
     * to the lock.
     */
    private void queryKeyboardPwds(String lockId) {
        Map<String, String> params = new HashMap<>();
        params.put("lockId", lockId);
        JsonQueryInfo jsonQueryInfo = NetworkUtil.buildQuery(26629, params, "");
        procJson(jsonQueryInfo);
    }

    /**
     * Rebuilds the station list from the database on every search change, then keeps the stations
     * whose name, sno or abbreviation contains the query ignoring case. Example: query "ab" keeps
     * a station with abbreviation "XAB1" even if its name has no "ab". The name is read without a
     * null check, while sno and abbreviation are checked first.
     */
    private void filterStations() {
        // Both lists must be cleared first because the search listener calls this for every
        // keystroke, and the results would otherwise pile up.
        stations.clear();
        filteredStations.clear();

        if (companyNos != null && companyNos.size() != 0) {
            if (showAllStations) {
                List<Station> list = dbHelper.getStations();
                for (Station station : list) {
                    Station2 d = new Station2(station);
                    stations.add(d);
                }
            } else {
                for (String companyNo : companyNos) {
                    List<Station> list = dbHelper.getStationsByCompany(companyNo);
                    for (Station station : list) {
                        Station2 d = new Station2(station);
                        stations.add(d);
                    }
                }
            }
        }

        if (stations.size() > 0) {
            filteredStations.clear();
            for (Station2 station : stations) {
                Station station2 = station.getStation();
                if (station2 != null) {
                    if (station2.getStationName().toUpperCase().contains(searchQuery.toString().toUpperCase()) || (station2.getSno() != null && station2.getSno().toUpperCase().contains(searchQuery.toString().toUpperCase())) || (station2.getStationAb() != null && station2.getStationAb().toUpperCase().contains(searchQuery.toString().toUpperCase()))) {
                        this.filteredStations.add(station);
                    }
                }
            }
            stations.clear();
            stations.addAll(filteredStations);
            stationAdapter.notifyDataSetChanged();
        } else {
            // An empty local table causes a station request (26) for each company; the 26 reply
            // applies the same filter to the stations it receives.
            if (companyNos != null && companyNos.size() != 0) {
                for (String companyNo : companyNos) {
                    loadStationsByCompany(companyNo);
                }
            }
        }
    }

    /**
     * Same source selection as filterStations but without a query; it appends to stations without
     * clearing it first, so it expects the list to be empty, as it is when onCreate calls it.
     */
    private void loadAllStations() {
        if (companyNos != null && companyNos.size() != 0) {
            if (showAllStations) {
                List<Station> list = dbHelper.getStations();
                for (Station station : list) {
                    Station2 d = new Station2(station);
                    stations.add(d);
                }
            } else {
                for (String companyNo : companyNos) {
                    List<Station> list = dbHelper.getStationsByCompany(companyNo);
                    for (Station station : list) {
                        Station2 d = new Station2(station);
                        stations.add(d);
                    }
                }
            }
        }

        if (stations.size() > 0) {
            filteredStations.clear();
            for (Station2 station : stations) {
                filteredStations.add(station);
            }
            stations.clear();
            stations.addAll(filteredStations);
            stationAdapter.notifyDataSetChanged();
        } else {
            if (companyNos != null && companyNos.size() != 0) {
                for (String companyNo : companyNos) {
                    loadStationsByCompany(companyNo);
                }
            }
        }
    }

    /**
     * Starts a key reset: initMode true and lockState 2 route the 2176 reply to changeNKey and
     * later route the lock's finish event to uploadResetNKey. The dialog stays open only when the
     * 2176 request was sent.
     */
    private void startReset() {
        initMode = true;
        initFlow = false;
        KeyService.lockState = 2;
        showUploadDialog(this);
        if (KeyService.currentDevice != null) {
            if (!bleManager.isBluetoothEnabled()) {
                MessageUtils.showToastText(0, getString(R.string.bind_ble_close));
                dismissUpload();
                return;
            }
            if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(dbHelper)) {
                queryLockNKey(KeyService.currentDevice.deviceName);
                return;
            } else if (AppUtils.isNetworkAvailable() && !AppUtils.isLoggedOut(dbHelper)) {
                Intent intent = new Intent("www.quaroren.com.login_service");
                sendBroadcast(intent);
            } else {
                MessageUtils.showContextToastResource(this, R.string.check_network);
                dismissUpload();
                return;
            }
        } else {
            MessageUtils.showToastText(0, getString(R.string.bind_reset_id));
        }
        dismissUpload();
    }

    // Encrypts the first 16 bytes of the key with a key derived from the operator number.
    private String encryptNKey(String plain) {
        // The AES key is the MD5 of the operator number plus a fixed suffix; the 26520 reply
        // decrypts nkey with the same derivation, so the two must change together.
        String userno = SharedPreferencesTools.getOperatorNo();
        String keystr = userno + "<nkey-salt>";
        byte[] key = StringUtils2.md5Bytes(keystr);
        // The input is fitted to one 16-byte block: shorter input is padded with zero bytes and
        // longer input is cut off. Example: 10 bytes of input leave bytes 10 to 15 at zero.
        // getBytes uses the platform's default charset.
        byte[] data16 = new byte[16];
        byte[] plain1 = plain.getBytes();
        int len = Math.min(16, plain1.length);
        System.arraycopy(plain1, 0, data16, 0, len);
        byte[] enc = StringUtils2.aesEncrypt(data16, key);
        return StringUtils2.toHexString(enc);
    }

    /**
     * Saves a type 0 record (lock id, random key, encoded key) to the database before asking the
     * user, so the init data stays available to sendNextKey even if the dialog is cancelled. The
     * retry callback reads the randomKey field when it runs, not the value saved here.
     */
    private void retryInitUpload() {
        InitOrResetNKey data = new InitOrResetNKey();
        data.setLockId(KeyService.currentDevice.deviceName);
        data.setType(0);
        data.setRadom16(randomKey);
        data.setLockNKey(AppUtils.encodeKey(randomKey));
        dbHelper.saveInitOrResetNKey(data);
        AppUtils.showConfirmDialog(this, getString(R.string.bind_device_init_fail), getString(R.string.bind_device_data_fail), getString(R.string.bind_device_retry), getString(R.string.cancel), new StateCallback() {

            @Override
            public void onPrimaryState() {
            }

            @Override
            public void onSecondaryState() {
                uploadInitNKey(KeyService.currentDevice.deviceName, randomKey);
            }
        });
    }

    /**
     * Maps KeyService.lockState (0 to 3) to a password-error text and falls back to the given text
     * for any other state. Every path returns the text, and the caller in procDeviceMsg may toast
     * it as well. Example: lockState 2 with useNewFlow true and initFlow false returns the
     * reset-specific text without opening a dialog. The init-specific text instead gets an info
     * dialog, or, outside that case, a retry dialog.
     */
    private String pwdErrorMessage(String s) {
        String detail = "";
        switch (KeyService.lockState) {
            case 0:
                detail = getString(R.string.atools_pwd_error);
                break;
            case 1:
                detail = getString(R.string.atools_pwd_error1);
                break;
            case 2:
                detail = getString(R.string.atools_pwd_error2);
                break;
            case 3:
                detail = getString(R.string.atools_pwd_error3);
                break;
            default:
                detail = s;
                break;
        }
        if (useNewFlow && !initFlow) {
            if (StringUtils2.isStringEqual(getString(R.string.atools_pwd_error1), detail)) {
                MessageUtils.showInfoDialog(0, detail, this);
            } else {
                return detail;
            }
        } else if (StringUtils2.isStringEqual(getString(R.string.atools_pwd_error1), detail)) {
            AppUtils.showConfirmDialog(this, getString(R.string.warning), detail, getString(R.string.retry), getString(R.string.cancel), new StateCallback() {

                @Override
                public void onPrimaryState() {
                }

                // Retrying reopens the upload dialog and repeats the server step; with useNewFlow
                // true this is bindLock with the current randomKey.
                @Override
                public void onSecondaryState() {
                    showUploadDialog(BindDeviceActivity.this);
                    if (useNewFlow)
                        bindLock(KeyService.currentDevice.deviceName, randomKey);
                    else
                        queryLockParams(KeyService.currentDevice.deviceName);
                }
            });
        } else {
            MessageUtils.showInfoDialog(0, detail, this);
        }
        return detail;
    }

    /**
     * The dialog is built once with the first context given and then only re-shown with new text.
     */
    private void showUploadDialog(Context cont) {
        if (uploadDialog == null) {
            uploadDialog = new Dialog(cont, R.style.progress_dialog);
            uploadDialog.setContentView(R.layout.dialog);
        }
        MessageUtils.showLoadingDialog(cont, uploadDialog, cont.getString(R.string.uploading));
    }

    private void showProgressDialog(Context cont, String msg) {
        if (progressDialog == null) {
            progressDialog = new Dialog(cont, R.style.progress_dialog);
            progressDialog.setContentView(R.layout.dialog);
        }
        MessageUtils.showLoadingDialog(cont, progressDialog, msg);
    }

    /**
     * Saves a type 1 record holding the old key and the new random key. Unlike retryInitUpload,
     * the random key is copied into a local variable first, so a retry resends exactly the values
     * saved here.
     */
    private void retryResetUpload() {
        String radom16 = randomKey;
        InitOrResetNKey data = new InitOrResetNKey();
        data.setLockNKey(lockNKey);
        data.setRadom16(radom16);
        data.setType(1);
        data.setLockId(KeyService.currentDevice.deviceName);
        dbHelper.saveInitOrResetNKey(data);
        AppUtils.showConfirmDialog(this, getString(R.string.bind_device_reset_fail), getString(R.string.bind_device_data_fail), getString(R.string.bind_device_retry), getString(R.string.cancel), new StateCallback() {

            @Override
            public void onPrimaryState() {
            }

            @Override
            public void onSecondaryState() {
                uploadResetNKey(KeyService.currentDevice.deviceName, lockNKey, radom16);
            }
        });
    }

    /**
     * Server check (32) that the selected device may be bound to the connected lock.
     * pwdDownloadPending is set before sending so that the password download started by the 32
     * reply passes true to removeKeys.
     */
    private void queryDeviceAuth(String deviceNo, String deviceId) {
        Map<String, String> map = new HashMap<>();
        map.put("deviceNo", deviceNo);
        map.put("deviceId", deviceId);
        JsonQueryInfo jsonQueryInfo = NetworkUtil.buildQuery(32, map, "");
        pwdDownloadPending = true;
        procJson(jsonQueryInfo);
    }

    /**
     * Writes the encoded randomKey to the lock over deviceManager; it works only after init, reset
     * or a 26520 reply in this activity has set randomKey.
     */
    private void testKey() {
        if (StringUtils2.isEmpty(randomKey)) {
            MessageUtils.showToastText(0, getString(R.string.bind_init_first));
        } else {
            showProgressDialog(this, getString(R.string.instruc_title_linking));
            deviceManager.writeData(AppUtils.encodeKey(randomKey), 2000, 0, false);
        }
    }

    /**
     * Requests the lock's current key (2176); the reply continues the reset only while initMode is
     * true.
     */
    public void queryLockNKey(String lockid) {
        Map<String, String> params = new HashMap<>();
        params.put("deviceId", lockid);
        JsonQueryInfo jsonQueryInfo = NetworkUtil.buildQuery(2176, params, "");
        procJson(jsonQueryInfo);
    }

    public void dismissProgress() {
        MessageUtils.dismissDialog(progressDialog);
    }

    public void dismissUpload() {
        MessageUtils.dismissDialog(uploadDialog);
    }

    /**
     * Reports a finished reset (2177): the MD5 hex and the encrypted form of the new random key,
     * plus the old key exactly as given. The parameter named randomKey hides the field of the same
     * name inside this method.
     */
    public void uploadResetNKey(String lockId, String nKey, String randomKey) {
        Map<String, String> params = new HashMap<>();
        String toMd5 = randomKey;
        String md5 = StringUtils2.md5Hex(toMd5);
        String toEnc = randomKey;
        String nKey1 = encryptNKey(toEnc);
        params.put("deviceId", lockId);
        params.put("nkey", nKey1);
        params.put("md5", md5);
        params.put("oldnkey", nKey);
        JsonQueryInfo jsonQueryInfo = NetworkUtil.buildQuery(2177, params, "");
        procJson(jsonQueryInfo);
    }

    /**
     * One request (27) per company; procMsg handles each company's reply separately and adds to
     * the same lists.
     */
    public void loadDevicesByCompany(String companyNo) {
        Map<String, String> params = new HashMap<>();
        params.put("companyNo", companyNo);
        JsonQueryInfo jsonQueryInfo = NetworkUtil.buildQuery(27, params, "");
        procJson(jsonQueryInfo);
    }

    public void loadStationsByCompany(String companyNo) {
        Map<String, String> params = new HashMap<>();
        params.put("companyNo", companyNo);
        JsonQueryInfo jsonQueryInfo = NetworkUtil.buildQuery(26, params, "");
        procJson(jsonQueryInfo);
    }

    /**
     * Registers the new key for the lock on the server (37, type "0"); the 37 reply then writes
     * the key to the lock. initFlow is cleared first, which turns off the init-only retry dialog
     * in pwdErrorMessage. With Bluetooth off both dialogs close and nothing is sent.
     */
    public void bindLock(String deviceId, String randomKey) {
        initFlow = false;
        if (!bleManager.isBluetoothEnabled()) {
            MessageUtils.showToastText(0, getString(R.string.bind_ble_close));
            dismissProgress();
            dismissUpload();
            return;
        }
        Map<String, String> params = new HashMap<>();
        String toMd5 = randomKey;
        String md5 = StringUtils2.md5Hex(toMd5);
        String toEnc = randomKey;
        String nKey = encryptNKey(toEnc);
        params.put("lockId", deviceId);
        params.put("nkey", nKey);
        params.put("md5", md5);
        params.put("type", "0");
        JsonQueryInfo jsonQueryInfo = NetworkUtil.buildQuery(37, params, "");
        procJson(jsonQueryInfo);
    }

    /**
     * Reports a finished init (38) with the same MD5 and encrypted key fields as bindLock but type
     * "1". A 38 reply deletes the stored record, and a failed one saves it through
     * retryInitUpload.
     */
    public void uploadInitNKey(String lockId, String radom16) {
        Map<String, String> params = new HashMap<>();
        String toMd5 = radom16;
        String md5 = StringUtils2.md5Hex(toMd5);
        String toEnc = radom16;
        String nKey = encryptNKey(toEnc);
        params.put("lockId", lockId);
        params.put("nkey", nKey);
        params.put("md5", md5);
        params.put("type", "1");
        JsonQueryInfo jsonQueryInfo = NetworkUtil.buildQuery(38, params, "");
        procJson(jsonQueryInfo);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == 1231) {
            // 1231 is the request code used when cat_lock opens KeyActivity; returning from it
            // resets the inherited zimaBaseShowPwd flag before the base class handles the result.
            zimaBaseShowPwd = false;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches the five buttons. Bind needs both a chosen device and a lock connected through
     * KeyService. Init and reset need a lock and Bluetooth on, and run only after the confirm
     * dialog. cat_lock connects to the stored key or opens key selection. testkey rewrites the
     * current key.
     */
    @Override
    public void onClick(View v) {
        String title = "";
        String content = "";
        switch (v.getId()) {
            case R.id.ok:
                if (selectedDevice == null || KeyService.currentDevice == null) {
                    MessageUtils.showToastText(0, getString(R.string.bind_cho_id));
                    return;
                } else {
                    AppUtils.showLoading(this, R.string.loading);
                    // The lock's deviceName is sent as deviceId, pairing the database device
                    // number with the lock's own identifier.
                    this.queryDeviceAuth(selectedDevice.getDeviceNo(), KeyService.currentDevice.deviceName);
                }
                break;
            case R.id.modify:
                if (KeyService.currentDevice == null) {
                    MessageUtils.showToastText(0, getString(R.string.bind_init_id));
                    return;
                }
                if (!bleManager.isBluetoothEnabled()) {
                    MessageUtils.showToastText(0, getString(R.string.bind_ble_close));
                    return;
                }
                title = getString(R.string.bind_device_init);
                content = getString(R.string.bind_device_init_msg);
                AppUtils.showConfirmDialog(this, title, content, getString(R.string.ok2), getString(R.string.cancel), new StateCallback() {

                    @Override
                    public void onPrimaryState() {
                    }

                    @Override
                    public void onSecondaryState() {
                        startInit();
                    }
                });
                // return, not break, because the flow continues inside the dialog callback.
                return;
            case R.id.modify2:
                if (KeyService.currentDevice == null) {
                    MessageUtils.showToastText(0, getString(R.string.bind_init_id));
                    return;
                }
                if (!bleManager.isBluetoothEnabled()) {
                    MessageUtils.showToastText(0, getString(R.string.bind_ble_close));
                    return;
                }
                title = getString(R.string.bind_device_reset);
                content = getString(R.string.bind_device_reset_msg);
                AppUtils.showConfirmDialog(this, title, content, getString(R.string.ok2), getString(R.string.cancel), new StateCallback() {

                    @Override
                    public void onPrimaryState() {
                    }

                    @Override
                    public void onSecondaryState() {
                        startReset();
                    }
                });
                return;
            // With Bluetooth off, the system enable request is shown and nothing else happens.
            // Otherwise a stored key MAC means the key is connected directly through the service
            // binder, and an empty MAC opens KeyActivity to pick a key.
            case R.id.cat_lock:
                if (!bleManager.isBluetoothEnabled()) {
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivity(intent);
                    return;
                }
                if (!SharedPreferencesTools.getKeyMac().isEmpty()) {
                    keyBinder.connectKey();
                } else {
                    MessageUtils.showToastText(0, getString(R.string.findkey));
                    Intent intent = new Intent(this, KeyActivity.class);
                    startActivityForResult(intent, 1231);
                    dismissProgress();
                }
                break;
            case R.id.testkey: {
                testKey();
            }
            break;
        }
    }

    /**
     * The order matters: database and BLE handles first, then companyNos, which loadAllStations
     * and refreshButtonStates read, then the views that the loaders notify. Stations load at once
     * when the session is valid. When online but the session is invalid and the user is not logged
     * out, a login is broadcast and loading is retried once after 1000 ms, only if the session is
     * then valid. Otherwise the database copy is used.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_device);
        dbHelper = LocalDatabase.getInstance(this);
        bleManager = BleManager.getInstance();
        List<Company> list = dbHelper.getCompanies();
        this.companyNos = new ArrayList<>();
        if (list != null && list.size() > 0) {
            for (Company company : list) {
                // Only companies of type 0 contribute numbers; the stations and devices of other
                // companies are never requested.
                if (company.getType() == 0) {
                    String companyNo = company.getCompanyno();
                    companyNos.add(companyNo);
                }
            }
        }
        initViews();
        MessageUtils.setupToolbar(this, getString(R.string.title_bind_device), -1, true);
        try {
            if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(dbHelper)) {
                loadAllStations();
            } else {
                if (AppUtils.isNetworkAvailable() && !AppUtils.isLoggedOut(dbHelper)) {
                    Intent intent = new Intent("www.quaroren.com.login_service");
                    sendBroadcast(intent);
                    ZimaApplication.getMainHandler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (AppUtils.isNetworkAvailable() && !AppUtils.isSessionInvalid(dbHelper)) {
                                loadAllStations();
                            }
                        }
                    }, 1000);
                } else {
                    loadAllStations();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        serviceIntent = new Intent(this, KeyService.class);
        // Starting the service before binding keeps it running after unbindService in onDestroy,
        // since a started service stays up until it is stopped.
        startService(serviceIntent);
        serviceConnection = new LockServiceConnection();
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        actionReceiver = new ActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("www.quaroren.com.permission_bind");
        filter.addAction("www.quaroren.com.mainactivity_show_dialog");
        filter.addAction("www.quaroren.com.mainactivity_hide_dialog");
        filter.addAction("www.quaroren.com.keyserver_show_error_dialog");
        filter.addAction("www.quaroren.com.unlock_retry");
        registerReceiver(actionReceiver, filter);
        // Called last because it may finish the activity and start the login screen when no
        // company numbers were found.
        refreshButtonStates();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        int menuResource = UpdateChecker.printEnabled ? R.menu.search_print : R.menu.search;
        getMenuInflater().inflate(menuResource, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQueryHint(getString(R.string.bin_devices_search));
        // Typing and submitting both re-run filterStations with the new text. Returning false lets
        // SearchView carry out its default handling as well.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                ZL.logMessage("AddTaskActivity", "onQueryTextChange" + newText);
                searchQuery = newText;
                filterStations();
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String newText) {
                ZL.logMessage("AddTaskActivity", "onQueryTextSubmit" + newText);
                searchQuery = newText;
                filterStations();
                return false;
            }
        });
        return true;
    }

    /**
     * When a key change finished during this visit, a request to download authorizations is
     * broadcast on the way out so the new key data is fetched.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(actionReceiver);
        unbindService(serviceConnection);
        if (authDownloadPending) {
            Intent intent = new Intent("www.quaroren.com.download_auth");
            this.sendBroadcast(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back resets the service's retry counter, so the next unlock-retry prompt starts from
            // zero.
            KeyService.retryCount = 0;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.print_info) {
            requestPrintInfo();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs before the base class sees a message. Any arg1 differs from 0 or from 4, so the first
     * two checks together dismiss the progress and loading dialogs for every message. For arg1 4,
     * init uploads (38) and reset uploads (2177) go to their save-and-retry dialogs, and a 26520
     * message does the same and returns without calling the base. arg1 3 shows the network toast;
     * arg1 9 shows the server error text and closes the upload dialog.
     */
    @Override
    public void preProcMsg(Message msg) {
        if (msg.arg1 != 0) {
            dismissProgress();
            AppUtils.dismissLoading();
        }
        if (msg.arg1 != 4) {
            dismissProgress();
            AppUtils.dismissLoading();
        }
        if (msg.arg1 == 4) {
            if (msg.what == 38) {
                dismissProgress();
                AppUtils.dismissLoading();
                retryInitUpload();
            } else if (msg.what == 2177) {
                dismissProgress();
                AppUtils.dismissLoading();
                retryResetUpload();
            } else {
                dismissProgress();
                AppUtils.dismissLoading();
                if (msg.what == 26520) {
                    retryInitUpload();
                    return;
                }
            }
        }

        if (msg.arg1 == 3) {
            dismissProgress();
            AppUtils.dismissLoading();
            MessageUtils.showContextToastResource(this, R.string.check_network);
        }
        if (msg.arg1 == 9) {
            RetInfo r = (RetInfo) msg.obj;
            String info = getString(R.string.toast_err_no_relatedata);
            if (r != null) {
                info += ":" + r.error;
            }
            MessageUtils.showToastText(3, info);
            dismissUpload();
        }
        super.preProcMsg(msg);
    }

    /**
     * Handles lock events sent by the service as intents. A nonzero arg1 is turned into an error
     * text and the method returns; arg1 0 dispatches on what. Example: arg1 -5 with what 8 reads
     * the BLE device's sub-error code, and a code of 5 gives the "non-existent" text, which is
     * toasted before both dialogs close.
     */
    @Override
    public void procDeviceMsg(Context context, Intent intent) {
        int what = intent.getIntExtra("what", -1);
        int arg1 = intent.getIntExtra("arg1", -1);
        intent.getIntExtra("arg2", -1);
        intent.getStringExtra("str1");
        intent.getStringExtra("str2");
        String msg = "";
        if (arg1 != 0) {
            AppUtils.dismissLoading();
            msg = getString(R.string.atools_un_kon);
            switch (arg1) {
                case -6:
                    msg = getString(R.string.atools_pwd_err);
                    break;
                case -5: {
                    // The wired device's sub-error code is the default; the listed what codes read
                    // the BLE device's code instead.
                    int errorCode = deviceManager.wiredDevice.subErrorCode;
                    if (what == -1879048182 || what == 8 || what == -1879048181 || what == -1879048173 || what == -1879048171) {
                        errorCode = deviceManager.bleDevice.subErrorCode;
                    }
                    switch (errorCode) {
                        case 0:
                            msg = getString(R.string.atools_fail);
                            break;
                        case 1:
                            msg = getString(R.string.atools_exsit);
                            break;
                        case 2:
                            msg = getString(R.string.atools_max);
                            break;
                        case 3:
                            msg = getString(R.string.atools_sto_err);
                            break;
                        case 4:
                        case 6:
                            // Codes 4 and 6 go through pwdErrorMessage, which may also open a
                            // dialog and otherwise returns the state-specific text.
                            msg = pwdErrorMessage(msg);
                            break;
                        case 5:
                            msg = getString(R.string.atools_non_existent);
                            break;
                        case 7:
                            msg = getString(R.string.atools_data_error);
                            break;
                        case 8:
                            msg = getString(R.string.atools_type_error);
                            break;
                        case 9:
                            msg = getString(R.string.atools_no_lock);
                            break;
                        case 10:
                            msg = getString(R.string.atools_len_err);
                            break;
                        case 11:
                            msg = getString(R.string.atools_para_err);
                            break;
                        case 12:
                            msg = getString(R.string.atools_other_err);
                            break;
                        case 13:
                            msg = getString(R.string.atools_no_lock_1);
                            break;
                        case 14:
                            msg = getString(R.string.atools_no_map);
                            break;
                        case 15:
                            msg = getString(R.string.atools_open_unlocking);
                            break;
                        default:
                            msg = getString(R.string.atools_err_code) + errorCode;
                            break;
                    }
                    break;
                }
                case -4:
                    msg = getString(R.string.atools_rec_err);
                    break;
                case -3:
                    msg = getString(R.string.atools_data_err);
                    break;
                case -2:
                    msg = getString(R.string.atools_pak_err);
                    break;
                case -1:
                    msg = getString(R.string.atools_head_err);
                    break;
                default:
                    // Any other arg1 is appended to the password-error text, so arg1 7 reads as
                    // that text followed by 7.
                    msg = getString(R.string.atools_pwd_err) + arg1;
                    break;
            }
            // These arg1 values get a text but no toast; -2 is among them although a packet-error
            // text was just chosen for it.
            if (arg1 != 1 && arg1 != 2 && arg1 != -2 && arg1 != -201 && arg1 != -202 && arg1 != -100) {
                MessageUtils.showToastText(0, msg);
            }
            // For both "no lock" texts the dialogs stay open; any other error closes them.
            if (!msg.equals(getString(R.string.atools_no_lock_1)) && !msg.equals(getString(R.string.atools_no_lock))) {
                dismissProgress();
                dismissUpload();
            }
            return;
        }
        switch (what) {
            case -1879048182:
            case -1879048172: {
                dismissProgress();
                MessageUtils.showToastText(0, getString(R.string.info_open_ok));
            }
            break;
            // The lock has finished switching keys, so the server is told: a reset sends the old
            // key too, and an init sends just the new key. authDownloadPending is set at once, so
            // onDestroy requests authorizations even if the upload later fails.
            case -1879048181: {
                ZL.logMessage("AddTaskActivity", "DEVICE_CHANGE_NKEY_FINISH");
                if (!bleManager.isBluetoothEnabled()) {
                    MessageUtils.showToastText(0, getString(R.string.bind_ble_close));
                    dismissProgress();
                    dismissUpload();
                    return;
                }
                if (initMode) {
                    uploadResetNKey(KeyService.currentDevice.deviceName, lockNKey, randomKey);
                } else {
                    uploadInitNKey(KeyService.currentDevice.deviceName, randomKey);
                }
                authDownloadPending = true;
                break;
            }
            case 4194304:
                ZL.logMessage("AddTaskActivity", "DEVICE_BLE_CONNECTED");
                break;
            case 8388608:
                ZL.logMessage("AddTaskActivity", "DEVICE_BLE_DISCONNECTED");
                break;
            // Confirms the passwords from the 26629 reply reached the lock: each row gets a
            // download flag and time, its upload flag is cleared, and a broadcast asks for upload.
            // The success toast is shown even when no list is held.
            case -1879048162: {
                if (keyboardPwds != null) {
                    for (KeyboardPwd keyboardPwd : keyboardPwds) {
                        keyboardPwd.downFlag = 1;
                        keyboardPwd.downTime = StringUtils2.getCurrentTimestamp();
                        keyboardPwd.upFlag = 0;
                        dbHelper.updateKeyboardPwdBasic(keyboardPwd);
                    }
                    Intent intent2 = new Intent("www.quaroren.com.uploadkeyboardpwd_broadcast");
                    this.sendBroadcast(intent2);
                }
                MessageUtils.showToastText(0, getString(R.string.instruc_title_down_kbpwd_ok));
                dismissProgress();
            }
            break;
        }
    }

    /**
     * Branches on msg.what with separate if blocks, so a message runs its own block and then
     * reaches super.procMsg unless a block returns first. A null RetInfo returns false in most
     * blocks, which skips the base class for that message.
     */
    @Override
    public boolean procMsg(Message msg) {
        if (msg.what == 25) {
            RetInfo r = (RetInfo) msg.obj;
            if (r == null) {
                return false;
            } else {
                ZL.logMessage(BindDeviceActivity.class.getSimpleName(), "" + r.toString());
            }
        }
        if (msg.what == 26) {
            RetInfo r = (RetInfo) msg.obj;
            if (r == null) {
                return false;
            } else {
                // The station table is wiped only before the first station reply of this screen's
                // lifetime; later replies for other companies are saved on top of it.
                if (!stationTableCleared) {
                    dbHelper.clearStation();
                    stationTableCleared = true;
                }
                // New stations are appended to the current list and the whole list is filtered
                // again with the current query, so the search text also applies to stations that
                // arrive after it was typed.
                List<Station> list = (List<Station>) r.getObject();
                for (Station station : list) {
                    dbHelper.saveStation(station);
                    Station2 d = new Station2(station);
                    stations.add(d);
                }
                filteredStations.clear();
                for (Station2 station : stations) {
                    Station station2 = station.getStation();
                    if (station2 != null) {
                        if (station2.getStationName().toUpperCase().contains(searchQuery.toString().toUpperCase()) || (station2.getSno() != null && station2.getSno().toUpperCase().contains(searchQuery.toString().toUpperCase())) || (station2.getStationAb() != null && station2.getStationAb().toUpperCase().contains(searchQuery.toString().toUpperCase()))) {
                            filteredStations.add(station);
                        }
                    }
                }
                stations.clear();
                stations.addAll(filteredStations);
                stationAdapter.notifyDataSetChanged();
                ZL.logMessage(BindDeviceActivity.class.getSimpleName(), "" + r.toString());
            }
        }

        if (msg.what == 27) {
            RetInfo r = (RetInfo) msg.obj;
            if (r == null) {
                deviceAdapter.notifyDataSetChanged();
                return false;
            } else {
                List<Device> list = (List<Device>) r.getObject();
                // Every device received is saved, but only those whose station number equals the
                // selected station's are added to the chip row; with no selected station the reply
                // only fills the database.
                for (Device device : list) {
                    if (device != null) {
                        dbHelper.saveDevice(device);
                        if (selectedStation2 != null) {
                            Station station2 = selectedStation2.getStation();
                            if (station2 != null && device.getStationNo().equals(station2.getStationNo())) {
                                devices.add(device);
                                Device2 d = new Device2(device, false);
                                device2s.add(d);
                            }
                        }
                    }
                }
            }
            deviceAdapter.notifyDataSetChanged();
        }

        if (msg.what == 30) {
            RetInfo r = (RetInfo) msg.obj;
            if (r == null) {
                return false;
            }
        }
        if (msg.what == 31) {
            RetInfo r = (RetInfo) msg.obj;
            if (r == null) {
                return false;
            } else {
                ZL.logMessage(BindDeviceActivity.class.getSimpleName(), "" + r.toString());
            }
        }
        // Lock parameters for init. nkey is decrypted with the operator-derived key. When a mac is
        // present it must equal AppUtils.keyMac of the decrypted key, and the key must pass
        // AppUtils.isValidKey. Only then is it kept as randomKey and written with connectDevice,
        // using a fresh random value as the first argument and the key for the other two. A reply
        // without an object falls back to bindLock with the key generated in startInit.
        if (msg.what == 26520) {
            RetInfo info = (RetInfo) msg.obj;
            if (info != null && info.object != null) {
                LockParamsTemp lockParamsTemp = (LockParamsTemp) info.getObject();
                if (lockParamsTemp != null) {
                    String randomKey = StringUtils2.decryptHex(lockParamsTemp.getNkey(), StringUtils2.md5Bytes(SharedPreferencesTools.getOperatorNo() + "<nkey-salt>"));
                    if (!StringUtils2.isEmpty(lockParamsTemp.mac)) {
                        if (!StringUtils2.isStringEqual(AppUtils.keyMac(randomKey), lockParamsTemp.mac)) {
                            dismissUpload();
                            MessageUtils.showToastText(0, "key data mac error ,login and try again.");
                            return false;
                        }
                    }
                    if (AppUtils.isValidKey(randomKey)) {
                        this.randomKey = randomKey;
                        deviceManager.connectDevice(AppUtils.encodeKey(AppUtils.newRandom16()), AppUtils.encodeKey(this.randomKey), AppUtils.encodeKey(this.randomKey));
                    } else {
                        dismissUpload();
                        MessageUtils.showToastText(0, "key data error ,login and try again.");
                        return false;
                    }
                }
            } else {
                bindLock(KeyService.currentDevice.deviceName, randomKey);
                return true;
            }
        }
        if (msg.what == 32) {
            RetInfo r = (RetInfo) msg.obj;
            if (r == null) {
                return false;
            }
            // After a successful bind check, a wired key that is connected with a positive
            // timeoutMs gets the lock's keyboard passwords. Otherwise authorizations are
            // downloaded by broadcast and the screen closes.
            MessageUtils.showToastText(0, r.detail);
            AppUtils.dismissLoading();
            if (deviceManager.wiredDevice.connected && deviceManager.wiredDevice.timeoutMs > 0) {
                this.queryKeyboardPwds(deviceManager.wiredDevice.deviceName);
            } else {
                Intent intent2 = new Intent("www.quaroren.com.download_auth");
                this.sendBroadcast(intent2);
                this.finish();
            }
        }
        if (msg.what == 26629) {
            RetInfo r = (RetInfo) msg.obj;
            if (r == null) {
                return false;
            }
            keyboardPwds = (List<KeyboardPwd>) r.object;
            if (keyboardPwds != null && keyboardPwds.size() > 0) {
                dbHelper.saveKeyboardPwds(keyboardPwds);
                ArrayList<String> pwds = new ArrayList<>();
                for (KeyboardPwd pwd : keyboardPwds) {
                    pwds.add(pwd.pwd);
                }
                // The progress dialog opened after this stays up until the lock's confirmation
                // event -1879048162 or an error closes it.
                deviceManager.removeKeys(pwds, pwdDownloadPending);
                pwdDownloadPending = false;
                showProgressDialog(this, getString(R.string.instruc_title_down_kbpwd));
            }
        }
        if (msg.what == 37) {
            RetInfo r = (RetInfo) msg.obj;
            if (r == null) {
                dismissUpload();
                return false;
            }
            ZL.logMessage("AddTaskActivity", "MSG_UP_NKEY0");
            // The server accepted the new key, so it is written to the lock the same way as in the
            // 26520 branch; the lock's finish event later triggers uploadInitNKey.
            deviceManager.connectDevice(AppUtils.encodeKey(AppUtils.newRandom16()), AppUtils.encodeKey(randomKey), AppUtils.encodeKey(randomKey));
            ZL.logMessage("AddTaskActivity", r.toString());
        }
        if (msg.what == 2176) {
            RetInfo r = (RetInfo) msg.obj;
            if (r == null) {
                initMode = false;
                return false;
            }
            if (r.detail != null && !r.detail.isEmpty()) {
                MessageUtils.showToastText(0, r.detail);
            }
            // The key change is started only for a reset with a known old key: a new random key is
            // made and changeNKey moves the lock from the old key to it. Returning true keeps the
            // upload dialog open; in every other case the dialog closes here.
            LockNKey lockNKey = (LockNKey) r.getObject();
            if (lockNKey != null) {
                this.lockNKey = lockNKey.getLockNKey();
                if (this.lockNKey != null && initMode) {
                    randomKey = AppUtils.newRandom16();
                    deviceManager.changeNKey(this.lockNKey, AppUtils.encodeKey(randomKey), AppUtils.encodeKey(randomKey));
                    return true;
                }
            }
            dismissUpload();
        }
        if (msg.what == 38) {
            RetInfo r = (RetInfo) msg.obj;
            // A failed init upload is saved and offered for retry, and the reply handler returns
            // before the base class sees it.
            if (r == null) {
                dismissUpload();
                MessageUtils.showContextToastResource(this, R.string.check_network);
                retryInitUpload();
                return false;
            }
            MessageUtils.showToastText(0, r.detail);
            // A successful upload removes the lock's stored pending record, then advances the
            // queue of stored uploads by one and sends the next entry, if any.
            dbHelper.deleteInitOrResetNKey(KeyService.currentDevice.deviceName, 99);
            if (pendingKeys != null && pendingKeys.size() > 0) {
                if (retryIndex < pendingKeys.size()) {
                    retryIndex++;
                    sendNextKey(pendingKeys);
                }
            }
            dismissUpload();
            ZL.logMessage("AddTaskActivity", "MSG_UP_NKEY1");
        }

        // Mirrors the 38 handling for reset uploads: failure saves a type 1 record for retry, and
        // success deletes the stored record and advances the queue.
        if (msg.what == 2177) {
            RetInfo r = (RetInfo) msg.obj;
            if (r == null) {
                MessageUtils.showContextToastResource(this, R.string.check_network);
                dismissUpload();
                retryResetUpload();
                return false;
            }
            MessageUtils.showToastText(0, r.detail);
            dbHelper.deleteInitOrResetNKey(KeyService.currentDevice.deviceName, 99);

            if (pendingKeys != null && pendingKeys.size() > 0) {
                if (retryIndex < pendingKeys.size()) {
                    retryIndex++;
                    sendNextKey(pendingKeys);
                }
            }
            dismissUpload();
            ZL.logMessage("AddTaskActivity", "MSG_RESET_NEKY");
        }
        // Print data arrives here and printRecord sends it on; a reply with no object shows "No
        // Data" instead.
        if (msg.what == 26636) {
            RetInfo r = (RetInfo) msg.obj;
            if (r == null || r.object == null) {
                MessageUtils.showToastText(0, "No Data");
                dismissUpload();
                return false;
            }
            printRecord((PrintInfo) r.object);
            dismissUpload();
        }

        return super.procMsg(msg);
    }

    /**
     * Requests the lock's parameters (26520) with createType "1"; the reply carries the encrypted
     * key that startInit's new flow writes to the lock.
     */
    public void queryLockParams(String lockid) {
        Map<String, String> params = new HashMap<>();
        params.put("lockId", lockid);
        params.put("createType", "1");
        JsonQueryInfo jsonQueryInfo = NetworkUtil.buildQuery(26520, params, "");
        procJson(jsonQueryInfo);
    }

    /**
     * Handles the service and screen broadcasts registered in onCreate: show the lock name, show
     * or hide the progress dialog with a given text, show an error dialog, and ask whether to
     * retry an unlock.
     */
    private class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String errmsg = "";
            switch (action) {
                case "www.quaroren.com.permission_bind": {
                    // The lock name is shown only when a key MAC is stored and the service reports
                    // a current device.
                    if (!SharedPreferencesTools.getKeyMac().isEmpty() && KeyService.currentDevice != null) {
                        lock2Text.setText(KeyService.currentDevice.deviceName);
                    }
                }
                break;
                case "www.quaroren.com.mainactivity_hide_dialog": {
                    dismissProgress();
                }
                break;
                case "www.quaroren.com.mainactivity_show_dialog": {
                    String msg = intent.getExtras().getString("msg");
                    if (msg != null) {
                        try {
                            if (!msg.isEmpty()) {
                                showProgressDialog(BindDeviceActivity.this, msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
                case "www.quaroren.com.keyserver_show_error_dialog": {
                    String msg = intent.getExtras().getString("msg");
                    if (msg != null && !msg.isEmpty()) {
                        MessageUtils.showInfoDialog(0, msg, context);
                    }
                }
                break;
                // Retry asks deviceManager for its BLE state with the linking dialog open; cancel
                // closes it and resets the counter. Example: retryCount 3 still shows the dialog,
                // while 4 skips it, toasts the retry text and resets the counter to 0.
                case "www.quaroren.com.unlock_retry": {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BindDeviceActivity.this, R.style.AlertDialogTheme);
                    builder.setCancelable(true);
                    builder.setTitle(R.string.atools_no_lock);
                    builder.setMessage(getString(R.string.retry1));
                    builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            try {
                                showProgressDialog(context, getString(R.string.instruc_title_linking));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            deviceManager.getBleState();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissProgress();
                            KeyService.retryCount = 0;
                        }
                    });
                    if (KeyService.retryCount <= 3) {
                        builder.show();
                    } else {
                        dismissProgress();
                        errmsg = getString(R.string.retry1);
                        MessageUtils.showToastText(3, errmsg);
                        KeyService.retryCount = 0;
                    }
                }
                break;
            }
        }
    }

    /**
     * Holds the service's binder for the cat_lock button; the disconnect callback leaves keyBinder
     * as it was.
     */
    private class LockServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            keyBinder = (KeyBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    }

    /**
     * Single selection: every station is unchecked, the tapped one is checked, and its devices are
     * loaded. position indexes the current, possibly filtered, stations list, the same list the
     * adapter shows.
     */
    private class StationItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            selectedStation2 = stations.get(position);
            selectedStation = selectedStation2.getStation();

            for (Station2 station2 : stations) {
                station2.setChecked(false);
            }
            stations.get(position).setChecked(true);
            stationAdapter.notifyDataSetChanged();
            loadDevicesForStation();
        }
    }


    /**
     * Shows device2s as a row of selectable name chips and keeps selectedDevice and the header
     * text in step with the chip the user taps.
     */
    private class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {

        /**
         * Holds the name of the row being bound; onBindViewHolder sets it just before
         * renderDeviceItem reads it.
         */
        private String deviceName;

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(BindDeviceActivity.this).inflate(R.layout.list_item_device, parent, false);
            return new DeviceViewHolder(view);
        }

        @Override
        public int getItemCount() {
            if (device2s != null) {
                return device2s.size();
            }
            return 0;
        }

        @Override
        public void onBindViewHolder(final DeviceViewHolder holder, final int position) {
            if (device2s == null || device2s.get(position).getDevice() == null) {
                return;
            }
            Device2 device = device2s.get(position);
            deviceName = device2s.get(position).getDevice().getDevicename();
            renderDeviceItem(holder, device);
            Device2 device2 = device2s.get(position);
            // A device without a deviceId is flagged as not bound; one with an id hides the flag.
            if (device2 != null) {
                String deviceId = device2.getDevice().getDeviceId();
                if (deviceId != null && !deviceId.isEmpty()) {
                    holder.flagText.setVisibility(View.GONE);
                } else {
                    holder.flagText.setText(R.string.device_not_bind);
                    holder.flagText.setVisibility(View.VISIBLE);
                }
            }
            // Tapping a checked chip clears every selection and selectedDevice; tapping another
            // chip checks only that one and records its device and number. The whole range is then
            // redrawn so the old chip loses its highlight.
            holder.nameText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    selectedDevice = null;
                    Device2 d = device2s.get(position);
                    if (d.isChecked()) {
                        for (Device2 device2 : device2s) {
                            device2.setChecked(false);
                            selectText.setText(R.string.bind_select_device);
                        }
                    } else {
                        for (Device2 device2 : device2s) {
                            device2.setChecked(false);
                        }
                        d.setChecked(true);
                        selectedDevice = d.getDevice();
                        deviceNo = selectedDevice.getDeviceNo();
                        selectText.setText(deviceNo);
                    }
                    deviceAdapter.notifyItemRangeChanged(0, device2s.size());
                }
            });

        }

        /**
         * Checked and unchecked chips differ only in background drawable and text color; both show
         * deviceName.
         */
        private void renderDeviceItem(DeviceViewHolder holder, Device2 device) {
            if (device.isChecked()) {
                holder.nameText.setText(deviceName);
                holder.nameText.setBackgroundResource(R.drawable.btn_seleted_focus);
                holder.nameText.setTextColor(AppUtils.getColor(BindDeviceActivity.this, R.color.colorAccent));
            } else {
                holder.nameText.setText(deviceName);
                holder.nameText.setBackgroundResource(R.drawable.btn_seleted_nomal);
                holder.nameText.setTextColor(AppUtils.getColor(BindDeviceActivity.this, R.color.dark_grey));
            }

        }

        /**
         * Caches the chip's name view and its "not bound" flag view.
         */
        class DeviceViewHolder extends RecyclerView.ViewHolder {

            TextView nameText;

            TextView flagText;

            DeviceViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.device_Name);
                flagText = itemView.findViewById(R.id.flag);
            }

        }
    }
}
