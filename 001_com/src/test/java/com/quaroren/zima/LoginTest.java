package com.quaroren.zima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.widget.EditText;

import com.quaroren.zima.data.entity.LoginUser;
import com.quaroren.zima.tools.SharedPreferencesTools;
import com.quaroren.zima.util.VersionCodeThread;
import com.quaroren.zimaemnew.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * The login screen against the back-end stand-in, which the server-URL setting points at: a good
 * password stores the login user (listed among the phone's users too), downloads its data and lets the key service
 * renew the session, a wrong one and an empty account field take the code's paths; then the jobs that need the server session (password change, push list, new work
 * sheet with its photo (a visitor sheet's beside its attachment), sheets approved and refused, an own application withdrawn, a completed sheet
 * delayed, inspection and trouble uploads, an offline opening's log uploaded, app update, location upload, a lock
 * opened by the key service with an authorisation and refused with an expired one, the touched lock bound to
 * a device of a station, an authorisation written to the key from the offline tools, a completed sheet's PDF
 * downloaded).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private BackendServer server;
    private UserLoginActivity activity;

    @Before
    public void startServerAndScreen() throws Exception {
        server = new BackendServer(0);
        int port = server.start();
        server.put("operators", "{\"operatorNo\":\"op1\",\"companyNo\":\"c1\",\"operatorName\":\"Ann\",\"type\":2,"
                + "\"operatorId\":7,\"phone\":\"5550001\",\"pwd\":\"" + VersionCodeThread.encode("secret") + "\"}");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        SharedPreferencesTools.setUrls("http://localhost:" + port + "/");
        LocalDatabase.getInstance(app).clearAll(); // the DAO is one per process, as in the app
        activity = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
    }

    /**
     * The key service's timers stop, as when a screen is left, and the server's answers still under way arrive within
     * this test: one handled after it ends would reach the next test's start through the app's old context.
     */
    @After
    public void stopServer() throws InterruptedException {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new android.content.Intent("www.quaroren.com.cancel_all_timers_broadcast "));
        java.util.concurrent.ThreadPoolExecutor network = org.robolectric.util.ReflectionHelpers.getField(
                com.quaroren.zima.tools.BackgroundExecutor.getInstance().getDefaultPool(), "executor"); // NetworkUtil's
        waitUntilSteady(() -> network == null || network.getActiveCount() == 0 && network.getQueue().isEmpty());
        server.stop();
    }

    private void login(String phone, String password) {
        ((EditText) activity.findViewById(R.id.editTextPhone)).setText(phone);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        activity.findViewById(R.id.buttonLogin).performClick();
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) { // up to 30 s: the build machines and their load differ
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A work sheet of company c1 at station st1, applied for on 1 December, as the server holds it. */
    private void putSheet(String uid, int workType, String applicant, String states) {
        server.put("workSheels", "{\"uid\":\"" + uid + "\",\"companyNo\":\"c1\",\"stationNo\":\"st1\",\"workType\":"
                + workType + "," + states + ",\"applyOperNo\":\"" + applicant + "\",\"applyTime\":\"2026-12-01 10:00:00\"}");
    }

    /**
     * The work-sheet list of that kind (TaskActivity's extra), once it shows that many rows and its progress has stayed
     * hidden for half a second: the server's answer reloads the list, and a reload drops the rows' checks.
     */
    private static TaskActivity openSheetList(String kind, int rows) throws InterruptedException {
        TaskActivity sheets = Robolectric.buildActivity(TaskActivity.class,
                new android.content.Intent().putExtra(kind, kind)).setup().get();
        android.widget.ListView list = sheets.findViewById(R.id.listView);
        waitUntil(() -> list.getAdapter().getCount() == rows);
        waitForQuiet(sheets);
        return sheets;
    }

    /** Waits until the list's progress has stayed hidden for half a second (its last reload is done). */
    private static void waitForQuiet(TaskActivity sheets) throws InterruptedException {
        waitUntilSteady(() -> {
            android.app.Dialog progress = org.robolectric.util.ReflectionHelpers.getField(sheets, "progressDialog");
            return progress == null || !progress.isShowing();
        });
    }

    /** Waits until the condition has held for half a second (25 looks in a row). */
    private static void waitUntilSteady(BooleanSupplier holds) throws InterruptedException {
        int[] quiet = {0};
        waitUntil(() -> {
            quiet[0] = holds.getAsBoolean() ? quiet[0] + 1 : 0;
            return quiet[0] >= 25;
        });
    }

    /** Logs in, opens the list of that kind showing the one sheet, checks its row and presses the bar's ok. */
    private TaskActivity okOnTheOnlySheet(String kind, String uid) throws Exception {
        login("5550001", "secret");
        LocalDatabase db = LocalDatabase.getInstance(activity);
        waitUntil(() -> db.getWorkSheel(uid) != null);
        TaskActivity sheets = openSheetList(kind, 1);
        sheets.onItemLongClick(sheets.findViewById(R.id.listView), null, 0, 0);
        sheets.findViewById(R.id.task_ok_ll).performClick();
        return sheets;
    }

    @Test
    public void aGoodPasswordStoresTheLoginUserAndDownloadsItsData() throws Exception {
        server.put("stations", "{\"stationNo\":\"st1\",\"companyNo\":\"c1\",\"stationName\":\"Depot\"}");
        server.put("stations", "{\"stationNo\":\"st2\",\"companyNo\":\"c2\",\"stationName\":\"Other company's\"}");
        login("5550001", "secret");
        LocalDatabase db = LocalDatabase.getInstance(activity);
        waitUntil(() -> db.getStationByNo("st1") != null);
        assertEquals("Depot", db.getStationByNo("st1").getStationName());
        assertNull(db.getStationByNo("st2"));
        LoginUser user = db.getLoginUser();
        assertNotNull(user);
        assertEquals("op1", user.getOperatorNo());
        assertEquals("op1", SharedPreferencesTools.getOperatorNo());

        LoginedUserActivity users = Robolectric.buildActivity(LoginedUserActivity.class).setup().get();
        android.widget.ListView cached = users.findViewById(R.id.listView);
        boolean listed = false; // with the phone and the server it logged in to
        for (int i = 0; i < cached.getAdapter().getCount(); i++) {
            LoginUser listedUser = (LoginUser) cached.getAdapter().getItem(i);
            listed |= "5550001".equals(listedUser.getPhone()) && SharedPreferencesTools.getUrls().equals(listedUser.getUrl());
        }
        assertTrue(listed);

        // past the session's interval the key service logs in again with the stored password for a session-checked action
        org.robolectric.util.ReflectionHelpers.<android.database.sqlite.SQLiteDatabase>getField(db, "database").execSQL(
                "UPDATE LoginUser SET time=?", new Object[] {com.quaroren.zima.util.StringUtils2.formatDateTime(new java.util.Date(
                        System.currentTimeMillis() - 60000L * (com.quaroren.zima.util.AppUtils.loginIntervalMinutes + 1)))});
        Robolectric.buildService(com.quaroren.zima.service.KeyService.class).create();
        boolean[] ran = {false};
        com.quaroren.zima.util.AppUtils.requireLogin(db, activity, () -> ran[0] = true);
        waitUntil(() -> !com.quaroren.zima.util.AppUtils.isSessionInvalid(db));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // requireLogin's second look
        assertTrue(ran[0]);
        assertEquals(2, org.robolectric.util.ReflectionHelpers.<java.util.Map<?, ?>>getField(server, "sessions").size());
    }

    @Test
    public void theStationsGuardComesWithTheLogin() throws Exception {
        server.put("stations", "{\"stationNo\":\"st1\",\"companyNo\":\"c1\",\"stationName\":\"Depot\"}");
        server.put("operDist", "{\"id\":1,\"operatorNo\":\"op1\",\"treeNo\":\"st1\",\"companyNo\":\"c1\"}");
        login("5550001", "secret");
        LocalDatabase db = LocalDatabase.getInstance(activity);
        waitUntil(() -> db.getOperDistByTreeNo("st1") != null && db.getStationByNo("st1") != null);
        StationDetailActivity detail = Robolectric.buildActivity(StationDetailActivity.class,
                new android.content.Intent().putExtra("station", "st1")).setup().get();
        assertEquals("Ann", ((android.widget.TextView) detail.findViewById(R.id.station_guard)).getText().toString());
        assertEquals("5550001", ((android.widget.TextView) detail.findViewById(R.id.station_guard_number)).getText().toString());
    }

    @Test
    public void theMapUploadsThePhonesPlaceWithTheNearestAddress() throws Exception {
        server.put("places", "[{\"lat\":48.2,\"lng\":16.3,\"formatted_address\":\"Ring 1, Vienna\"},"
                + "{\"lat\":47.1,\"lng\":15.4,\"formatted_address\":\"Main square, Graz\"}]");
        login("5550001", "secret");
        LocalDatabase db = LocalDatabase.getInstance(activity);
        waitUntil(() -> db.getLoginUser() != null);
        MapTest maps = new MapTest();
        maps.myLocation = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        maps.myLocation.setLatitude(48.25);
        maps.myLocation.setLongitude(16.5);
        com.quaroren.zima.maps.googlemaps.GoogleMapsActivity map =
                Robolectric.buildActivity(com.quaroren.zima.maps.googlemaps.GoogleMapsActivity.class).setup().get();
        map.onMapReady(maps.recordingMap());
        shadowOf(map).clickMenuItem(R.id.action_map_up);
        waitUntil(() -> server.rows("setlocation2").contains("Ring 1, Vienna"));
        assertTrue(server.rows("setlocation2").contains("\"address\":\"Ring 1, Vienna\""));
        assertTrue(server.rows("setlocation2").contains("48.25"));
    }

    @Test
    public void theChangedPasswordIsTheOneTheServerHolds() throws Exception {
        login("5550001", "secret");
        LocalDatabase db = LocalDatabase.getInstance(activity);
        waitUntil(() -> db.getLoginUser() != null);
        ModifyUserPwdActivity change = Robolectric.buildActivity(ModifyUserPwdActivity.class,
                new android.content.Intent().putExtra("phone", "5550001")).setup().get();
        ((EditText) change.findViewById(R.id.modify_pwd_old)).setText("secret");
        ((EditText) change.findViewById(R.id.modify_pwd_new)).setText("better");
        ((EditText) change.findViewById(R.id.modify_pwd_confirm)).setText("better");
        change.findViewById(R.id.modify_pwd_ok).performClick();
        String changed = VersionCodeThread.encode("better");
        waitUntil(() -> server.rows("operators").contains(changed));
        assertTrue(server.rows("operators").contains(changed));
    }

    @Test
    public void aCheckedServerAddressBecomesTheAppsServerUrl() throws Exception {
        String address = SharedPreferencesTools.getUrls();
        SharedPreferencesTools.setUrls("http://localhost:1/");
        String port = address.substring(address.lastIndexOf(':') + 1, address.length() - 1);
        ((EditText) activity.findViewById(R.id.editTexturl)).setText("localhost");
        ((EditText) activity.findViewById(R.id.editTextPort)).setText(port);
        ((EditText) activity.findViewById(R.id.editTextPath)).setText("/");
        activity.findViewById(R.id.buttonTest).performClick();
        waitUntil(() -> address.equals(SharedPreferencesTools.getUrls()));
        assertEquals(address, SharedPreferencesTools.getUrls());
    }

    @Test
    public void theLoggedInUserSeesItsPushMessages() throws Exception {
        server.put("pushLogs", "{\"operatorNo\":\"op1\",\"companyNo\":\"c1\",\"pushText\":\"Door 3 left open\","
                + "\"createTime\":\"2026-12-01 10:00:00\",\"pushTime\":\"2026-12-01 10:00:00\"}");
        server.put("pushLogs", "{\"operatorNo\":\"op2\",\"companyNo\":\"c1\",\"pushText\":\"not Ann's\","
                + "\"createTime\":\"2026-12-01 11:00:00\",\"pushTime\":\"2026-12-01 11:00:00\"}");
        login("5550001", "secret");
        LocalDatabase db = LocalDatabase.getInstance(activity);
        waitUntil(() -> db.getLoginUser() != null);
        PushActivity push = Robolectric.buildActivity(PushActivity.class).setup().get();
        androidx.recyclerview.widget.RecyclerView list = push.findViewById(R.id.recycleView);
        waitUntil(() -> list.getAdapter().getItemCount() > 1);
        assertEquals("one message and the footer", 2, list.getAdapter().getItemCount());
    }

    @Test
    public void aNewWorkSheetReachesTheServerWithItsPhoto() throws Exception {
        sendSheetWithPhoto(false);
    }

    @Test
    public void aVisitorSheetKeepsItsPhotoBesideItsAttachments() throws Exception {
        String sheets = sendSheetWithPhoto(true);
        assertTrue(sheets, sheets.contains("\"filetype\":11") && sheets.contains("\"filetype\":0"));
    }

    /** A new sheet for lock d1 with a person's photo, sent as the user does; returns the sheets the server holds. */
    private String sendSheetWithPhoto(boolean visitors) throws Exception {
        if (visitors) {
            server.put("configs", "{\"configId\":909,\"value\":\"1\",\"companyNo\":\"c1\"}");  // visitor mode
        }
        server.put("stations", "{\"stationNo\":\"st1\",\"companyNo\":\"c1\",\"stationName\":\"Depot\"}");
        server.put("devices", "{\"deviceNo\":\"d1\",\"deviceId\":\"30000000000701\",\"devicename\":\"Gate\","
                + "\"stationNo\":\"st1\",\"companyNo\":\"c1\"}");
        server.put("configs", "{\"configId\":200,\"value\":\"2\",\"companyNo\":\"c1\"}");  // a photo asked
        server.put("configs", "{\"configId\":905,\"value\":\"1\",\"companyNo\":\"c1\"}");  // sheets without allocation
        server.put("devices", "{\"deviceNo\":\"d2\",\"devicename\":\"Back door\",\"stationNo\":\"st1\",\"companyNo\":\"c1\"}");
        server.put("workTypes", "{\"type\":3,\"planType\":0,\"typeName\":\"Repair\",\"companyNo\":\"c1\"}");
        login("5550001", "secret");
        LocalDatabase db = LocalDatabase.getInstance(activity);
        waitUntil(() -> db.getStationByNo("st1") != null && db.getConfig("905") != null && !db.getWorkTypes().isEmpty());

        AddTaskDetailActivity add = Robolectric.buildActivity(AddTaskDetailActivity.class,
                new android.content.Intent().putExtra("station", "st1")).setup().get();
        java.text.SimpleDateFormat minutes = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
        long now = System.currentTimeMillis();
        add.findViewById(R.id.work_type).performClick(); // by work type, the choice checked at start
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        untickLock(add, "Back door");
        ((EditText) add.findViewById(R.id.start_time)).setText(minutes.format(new java.util.Date(now + 3600000L)));
        ((EditText) add.findViewById(R.id.end_time)).setText(minutes.format(new java.util.Date(now + 7200000L)));
        ((EditText) add.findViewById(R.id.notes)).setText("Replace the gate lock");
        ((EditText) add.findViewById(R.id.pic1)).setText("Ann");
        add.findViewById(R.id.pic_next1).performClick();
        android.app.Dialog photo = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) photo.findViewById(R.id.pic_dialog_phone)).setText("5550001");
        ((EditText) photo.findViewById(R.id.pic_dialog_pid)).setText("ID-42");
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.quaroren.zimaemnew.com.squareup.picasso");
        add.onActivityResult(2, android.app.Activity.RESULT_OK, photoPicked(add, "picked.jpg"));
        android.widget.ImageView shown = photo.findViewById(R.id.pic_dialog_img);
        waitUntil(() -> shown.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        photo.findViewById(R.id.ok).performClick();
        waitUntil(() -> !photo.isShowing());
        if (visitors) {
            java.io.File pass = new java.io.File(add.getCacheDir(), "pass.pdf");
            java.nio.file.Files.write(pass.toPath(), "%PDF-1.4 visitor pass".getBytes("ISO-8859-1"));
            add.findViewById(R.id.pic_add_file).performClick();
            add.onActivityResult(3456, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(pass)));
        }
        add.findViewById(R.id.ok).performClick();
        waitUntil(() -> server.rows("workSheels").contains("Replace the gate lock"));
        String sheets = server.rows("workSheels");
        assertTrue(sheets.contains("\"deviceNo\":\"d1\"") && sheets.contains("\"workType\":3") && !sheets.contains("d2"));
        assertTrue(sheets.contains("ID-42"));
        String uploaded = server.rows("upimg");
        assertTrue(uploaded, uploaded.contains(".jpg") && sheets.contains(uploaded.replaceAll("(?s).*\"filename\":\"([^\"]+)\".*", "$1")));
        return sheets;
    }

    /** Unticks the lock of that name in the new sheet's lock list. */
    private static void untickLock(AddTaskDetailActivity add, String name) {
        androidx.recyclerview.widget.RecyclerView locks = add.findViewById(R.id.recycle_view);
        for (int i = 0; i < locks.getChildCount(); i++) {
            android.widget.TextView lock = locks.getChildAt(i).findViewById(R.id.device_Name);
            if (lock.getText().toString().contains(name)) {
                lock.performClick();
            }
        }
    }

    /** Picks the first row of the filter dialog the screen shows (work units, workers) and presses its ok. */
    private static void pickFirstInFilterDialog() {
        android.app.Dialog filter = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.ListView) filter.findViewById(R.id.mylistview)).performItemClick(null, 0, 0);
        filter.findViewById(R.id.ok).performClick();
    }

    @Test
    public void aWorkerModeSheetGoesWithItsUnitWorkersAndAttachmentWhichOpens() throws Exception {
        server.put("stations", "{\"stationNo\":\"st1\",\"companyNo\":\"c1\",\"stationName\":\"Depot\"}");
        server.put("devices", "{\"deviceNo\":\"d1\",\"devicename\":\"Gate\",\"stationNo\":\"st1\",\"companyNo\":\"c1\"}");
        server.put("configs", "[{\"configId\":907,\"value\":\"1\",\"companyNo\":\"c1\"},{\"configId\":905,\"value\":\"1\","
                + "\"companyNo\":\"c1\"},{\"configId\":200,\"value\":\"2\",\"companyNo\":\"c1\"}]"); // worker mode; photos asked
        server.put("workunits", "{\"unitNo\":\"u7\",\"name\":\"Crew A\",\"companyNo\":\"c1\"}");
        login("5550001", "secret");
        LocalDatabase db = LocalDatabase.getInstance(activity);
        waitUntil(() -> db.getStationByNo("st1") != null && db.getConfig("907") != null);
        AddTaskDetailActivity add = Robolectric.buildActivity(AddTaskDetailActivity.class,
                new android.content.Intent().putExtra("station", "st1")).setup().get();
        waitUntil(() -> org.robolectric.util.ReflectionHelpers.getField(add, "centraData") != null);
        add.findViewById(R.id.unittext).performClick();
        pickFirstInFilterDialog();
        add.findViewById(R.id.pic_add_user).performClick();
        pickFirstInFilterDialog();
        java.io.File plan = new java.io.File(add.getCacheDir(), "plan.pdf");
        java.nio.file.Files.write(plan.toPath(), ("%PDF-1.4\n1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj\n2 0 obj <</Type /Pages"
                + " /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 595 842]>> endobj\n3 0 obj <</Type /Page /Parent 2 0 R>> endobj\n"
                + "4 0 obj <</Type /Page /Parent 2 0 R>> endobj\ntrailer <</Root 1 0 R>>\n%%EOF\n").getBytes("ISO-8859-1"));
        add.findViewById(R.id.pic_add_file).performClick();
        add.onActivityResult(3456, android.app.Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(plan)));
        ((EditText) add.findViewById(R.id.work_type)).setText("Repair");
        ((EditText) add.findViewById(R.id.notes)).setText("Cable works");
        add.findViewById(R.id.ok).performClick();
        waitUntil(() -> server.rows("workSheels").contains("Cable works"));
        String sheet = server.rows("workSheels");
        assertTrue(sheet, sheet.contains("\"entryUnit\":\"u7\"") && sheet.contains("\"workerName\":\"Ann\"") && sheet.contains("\"filetype\":11"));
        String attached = sheet.replaceAll("(?s).*\"filename\":\"([^\"]+)\".*", "$1");
        assertTrue(attached, server.rows("uploadfile").contains(attached) && attached.endsWith(".pdf"));

        ViewPdfActivity opened = Robolectric.buildActivity(ViewPdfActivity.class, // as the attachment list opens a PDF
                new android.content.Intent().putExtra("pdf", plan.getPath())).setup().get();
        assertEquals(2, ((com.github.barteksc.pdfviewer.PDFView) opened.findViewById(R.id.pdfView)).getPageCount());
    }

    @Test
    public void theIndosatSheetOfThePickedStationIsStoredAtTheServerWhoseAnswerIsShown() throws Exception {
        server.put("companys", "{\"companyno\":\"c1\",\"type\":0}");
        server.put("stations", "{\"stationNo\":\"st1\",\"companyNo\":\"c1\",\"stationName\":\"Depot\"}");
        server.put("workTypes", "{\"type\":3,\"planType\":0,\"typeName\":\"Repair\",\"companyNo\":\"c1\"}");
        login("5550001", "secret");
        LocalDatabase db = LocalDatabase.getInstance(activity);
        waitUntil(() -> db.getStationByNo("st1") != null && !db.getWorkTypes().isEmpty() && !db.getCompanies().isEmpty());
        IndosatSheelActivity add = Robolectric.buildActivity(IndosatSheelActivity.class).setup().get();
        ((android.widget.ListView) add.findViewById(R.id.lv)).performItemClick(null, 0, 0);
        add.findViewById(R.id.work_type).performClick();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ((EditText) add.findViewById(R.id.notes)).setText("Tower check");
        add.findViewById(R.id.ok).performClick();
        android.widget.TextView answer = add.findViewById(R.id.result);
        waitUntil(() -> answer.length() > 0);
        String sheets = server.rows("workSheels");
        assertTrue(sheets, sheets.contains("\"stationNo\":\"st1\"") && sheets.contains("\"workType\":3") && sheets.contains("Tower check"));
        assertTrue(answer.getText().toString(), sheets.contains("\"uid\":\"" + answer.getText() + "\"")); // the server's answer
    }

    @Test
    public void theCompletedListDownloadsTheCheckedSheetsAuthorisationToTheKey() throws Exception {
        java.text.SimpleDateFormat time = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long now = System.currentTimeMillis();
        server.put("devices", "{\"deviceNo\":\"d1\",\"deviceId\":\"30000000000701\",\"stationNo\":\"st1\",\"companyNo\":\"c1\"}");
        server.put("lockNKeys", "{\"lockId\":\"30000000000701\",\"lockNKey\":\"nkey0001\",\"companyNo\":\"c1\"}");
        putSheet("k1", 1, "op1", "\"authResult\":1,\"deviceNo\":\"d1\",\"starttime\":\"" + time.format(new java.util.Date(now - 3600_000L))
                + "\",\"endtime\":\"" + time.format(new java.util.Date(now + 7200_000L)) + "\"");
        login("5550001", "secret");
        LocalDatabase db = LocalDatabase.getInstance(activity);
        waitUntil(() -> db.getWorkSheel("k1") != null && !db.getAuthLockNKeys().isEmpty() && db.getDevice("d1") != null);
        zimadevice001.FieldKey key = new zimadevice001.FieldKey(com.quaroren.zima.util.StringUtils2.MIN_TIMESTAMP.getTime(),
                new byte[] {0x20, 0x00, 0x00, 0x10, 0x22, 0x15});
        KeyDeviceJobsTest.link(key).state.setConnected(true);
        SharedPreferencesTools.setKeyMac("00:11:22:33:44:55");
        OfflineToolsTest.bluetoothLeOn();
        com.quaroren.zima.data.entity.BleDevice linked = new com.quaroren.zima.data.entity.BleDevice();
        linked.device = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        com.quaroren.zima.ble.BleManager.getInstance().connectedDevice = linked; // the key's Bluetooth link is up

        TaskActivity completed = openSheetList("completed", 1);
        completed.onItemLongClick(completed.findViewById(R.id.listView), null, 0, 0);
        completed.findViewById(R.id.task_rejection_ll).performClick(); // for completed sheets: download to the key
        waitUntil(() -> key.authorisations.size() == 1);
        assertEquals(1, key.authorisations.size());
    }

    @Test
    public void sheetsUnderReviewAreApprovedAndRefusedAndTheServerAgrees() throws Exception {
        for (String uid : new String[] {"w1", "w2"}) {
            putSheet(uid, 1, "op2", "\"firstAuthState\":1,\"authResult\":0");
        }
        login("5550001", "secret");
        LocalDatabase db = LocalDatabase.getInstance(activity);
        waitUntil(() -> db.getLoginUser() != null);
        TaskActivity review = openSheetList("review", 2);
        android.widget.ListView list = review.findViewById(R.id.listView);

        review.onItemLongClick(list, null, 0, 0);
        review.findViewById(R.id.task_ok_ll).performClick();
        waitUntil(() -> server.rows("workSheels").contains("\"firstAuthState\":2"));
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, list.getAdapter().getCount());
        waitForQuiet(review); // a reload after the ok would drop the next check

        review.onItemLongClick(list, null, 0, 0);
        for (String why : new String[] {"", "no key free"}) { // a refusal needs its reason
            review.findViewById(R.id.task_rejection_ll).performClick();
            androidx.appcompat.app.AlertDialog reason =
                    (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            ((EditText) org.robolectric.util.ReflectionHelpers.getField(review, "inputEdit")).setText(why);
            reason.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            if (why.isEmpty()) {
                Thread.sleep(200);
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(review.getString(R.string.task_refused_why), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
                assertTrue(!server.rows("workSheels").contains("\"firstAuthState\":3"));
            }
        }
        waitUntil(() -> server.rows("workSheels").contains("no key free"));
        String rows = server.rows("workSheels");
        assertTrue(rows.contains("\"firstAuthState\":3"));
        assertTrue(rows.contains("\"firstAuthOperNo\":\"op1\""));
        waitUntil(() -> list.getAdapter().getCount() == 0);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, db.getWorkSheels(null, "1", "0").size());
    }

    /** The picture picker's answer (MultiImageSelector, request 2): a new picture of that name. */
    static android.content.Intent photoPicked(android.content.Context screen, String name) {
        java.io.File picked = new java.io.File(screen.getCacheDir(), name);
        com.quaroren.zima.util.AppUtils.saveBitmap(android.graphics.Bitmap.createBitmap(64, 48,
                android.graphics.Bitmap.Config.ARGB_8888), picked.getParent(), picked.getName());
        return new android.content.Intent().putStringArrayListExtra("select_result",
                new java.util.ArrayList<>(java.util.Collections.singletonList(picked.getPath())));
    }

    /** Types a note in a row's field as a user does: the soft keyboard shows, then hides (the rows save it then). */
    private static void typeNote(android.app.Activity screen, EditText field, String note) {
        field.setText(note);
        android.view.View content = screen.findViewById(android.R.id.content);
        int fullHeight = content.getHeight();
        for (int keyboard : new int[] {0, 300, 0}) {
            content.layout(0, 0, content.getWidth(), fullHeight - keyboard);
            content.getViewTreeObserver().dispatchOnGlobalLayout();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in with sheet i1 of one inspection item (photo and note asked) and opens it. */
    private PreventiveActivity openInspection() throws Exception {
        server.put("inspectItems", "{\"itemId\":1,\"itemIndex\":1,\"itemDetail\":\"Door seal\",\"showImg\":1,\"showSel\":0,"
                + "\"showRemark\":1,\"companyNo\":\"c1\"}");
        putSheet("i1", 1, "op1", "\"authResult\":1");
        login("5550001", "secret");
        LocalDatabase db = LocalDatabase.getInstance(activity);
        waitUntil(() -> db.getWorkSheel("i1") != null && !db.getInspectItems().isEmpty());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.quaroren.zimaemnew.com.squareup.picasso");
        PreventiveActivity inspection = Robolectric.buildActivity(PreventiveActivity.class,
                new android.content.Intent().putExtra("uid", "i1")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return inspection;
    }

    /** Picks the item's photo and types its note. */
    private static void photoAndNote(PreventiveActivity inspection) {
        android.widget.ListView items = inspection.findViewById(R.id.lv);
        items.getChildAt(0).findViewById(R.id.img).performClick();
        inspection.onActivityResult(2, android.app.Activity.RESULT_OK, photoPicked(inspection, "seal.jpg"));
        shadowOf(Looper.getMainLooper()).idle();
        typeNote(inspection, items.getChildAt(0).findViewById(R.id.remark), "Seal checked");
    }

    /** Taps the item's place and the phone is located at 48.25, 16.5. */
    private static void locate(PreventiveActivity inspection) {
        ((android.widget.ListView) inspection.findViewById(R.id.lv)).getChildAt(0).findViewById(R.id.location_ll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.location.Location here = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
        here.setLatitude(48.25);
        here.setLongitude(16.5);
        here.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) inspection.getSystemService(android.content.Context.LOCATION_SERVICE))
                .simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anInspectionLocatedFirstIsUploadedAtTheFirstSubmitWithItsSwitchOn() throws Exception {
        PreventiveActivity inspection = openInspection();
        locate(inspection);
        photoAndNote(inspection);
        inspection.findViewById(R.id.submit).performClick();
        waitUntil(() -> server.rows("setinspect").contains("Seal checked"));
        assertTrue(server.rows("setinspect").contains("\"status\":1"));
        assertEquals(48.25, LocalDatabase.getInstance(activity).getInspectItemsBySheel("i1").get(0).getLat(), 0);
    }

    @Test
    public void anInspectionItemNeedsItsPlaceThenItsPhotoIsUploadedAndMarkedInTheDao() throws Exception {
        PreventiveActivity inspection = openInspection();
        photoAndNote(inspection);
        inspection.findViewById(R.id.submit).performClick();
        String refused = "Door seal, " + inspection.getString(R.string.add_task_detail_no_fill);
        waitUntil(() -> refused.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals("a photo without its place", refused, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        LocalDatabase db = LocalDatabase.getInstance(activity);
        locate(inspection);
        waitUntil(() -> db.getInspectItemsBySheel("i1").get(0).getLat() == 48.25);
        inspection.findViewById(R.id.submit).performClick();
        waitUntil(() -> db.getInspectItemsBySheel("i1").get(0).getIsUpload() == 1);
        assertTrue(server.rows("upimg").contains("i1_inspect_1.jpg"));
        assertTrue(server.rows("setinspect").contains("\"sheeluid\":\"i1\""));
        assertTrue(server.rows("setinspect").contains("Seal checked"));
        assertEquals(1, (int) db.getInspectItemsBySheel("i1").get(0).getIsUpload());
    }

    @Test
    public void theCompletedSheetsPdfIsDownloadedIntoThePdfFolder() throws Exception {
        server.put("configs", "{\"configId\":202,\"value\":\"1\",\"companyNo\":\"c1\"}"); // sheets have PDFs
        putSheet("w5", 1, "op1", "\"authResult\":1");
        byte[] pdf = "%PDF-1.4 sheet w5".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        server.putFile("w5.pdf", pdf);
        login("5550001", "secret");
        LocalDatabase db = LocalDatabase.getInstance(activity);
        waitUntil(() -> db.getWorkSheel("w5") != null && db.getConfig("202") != null);
        TaskActivity completed = openSheetList("completed", 1);
        android.widget.ListView list = completed.findViewById(R.id.listView);
        shadowOf(completed).clickMenuItem(R.id.down);
        java.io.File saved = new java.io.File(com.quaroren.zima.util.AppUtils.getLocalPdfDir(), "w5.pdf");
        waitUntil(() -> saved.length() == pdf.length);
        assertTrue(java.util.Arrays.equals(pdf, java.nio.file.Files.readAllBytes(saved.toPath())));
    }

    @Test
    public void aMarkedTroubleIsUploadedWithItsTwoPhotosAndNote() throws Exception {
        server.put("troubleItems", "{\"itemId\":1,\"itemDetail\":\"Door seal worn\",\"companyNo\":\"c1\"}");
        putSheet("t1", 4, "op1", "\"authResult\":1");
        login("5550001", "secret");
        LocalDatabase db = LocalDatabase.getInstance(activity);
        waitUntil(() -> db.getWorkSheel("t1") != null && !db.getTroubleItemsAll().isEmpty());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.quaroren.zimaemnew.com.squareup.picasso");
        PreventiveActivity troubles = Robolectric.buildActivity(PreventiveActivity.class,
                new android.content.Intent().putExtra("uid", "t1").putExtra("trouble", true)).setup().get();
        android.widget.ListView items = troubles.findViewById(R.id.lv);
        shadowOf(Looper.getMainLooper()).idle();
        items.getChildAt(0).findViewById(R.id.checkBox).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (int photo : new int[] {R.id.imgIn, R.id.imgOut}) {
            items.getChildAt(0).findViewById(photo).performClick();
            troubles.onActivityResult(2, android.app.Activity.RESULT_OK, photoPicked(troubles, photo + ".jpg"));
            shadowOf(Looper.getMainLooper()).idle();
        }
        typeNote(troubles, items.getChildAt(0).findViewById(R.id.remark), "Seal replaced");
        troubles.findViewById(R.id.submit).performClick();
        waitUntil(() -> server.rows("settrouble").contains("Seal replaced"));
        String uploaded = server.rows("upimg");
        assertTrue(uploaded, uploaded.contains("t1_trouble_1_0.jpg") && uploaded.contains("t1_trouble_1_1.jpg"));
        waitUntil(() -> db.getTroubleItems("t1").get(0).getUploadOut() == 1);
        assertEquals(1, (int) db.getTroubleItems("t1").get(0).getUploadIn());
    }

    @Test
    public void anOwnApplicationInReviewIsWithdrawnFromTheServer() throws Exception {
        putSheet("w3", 1, "op1", "\"firstAuthState\":1,\"authResult\":0");
        okOnTheOnlySheet("inreview", "w3");
        LocalDatabase db = LocalDatabase.getInstance(activity);
        waitUntil(() -> !server.rows("workSheels").contains("w3") && db.getWorkSheel("w3") == null);
        assertEquals("[]", server.rows("workSheels"));
        assertNull(db.getWorkSheel("w3"));
    }

    @Test
    public void aCompletedSheetIsDelayedToTheChosenEndWithItsReason() throws Exception {
        putSheet("w6", 1, "op1", "\"authResult\":1");
        okOnTheOnlySheet("completed", "w6");
        androidx.appcompat.app.AlertDialog delay =
                (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        String end = ((EditText) delay.findViewById(R.id.endtime)).getText().toString(); // tomorrow, as offered
        ((EditText) delay.findViewById(R.id.notes)).setText("Parts arrive late");
        delay.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> server.rows("workSheels").contains("Parts arrive late"));
        long endSeconds = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse(end).getTime() / 1000;
        assertTrue(server.rows("workSheels").contains("\"endtime\":\"" + endSeconds + "\""));
        assertTrue(server.rows("workSheels").contains("\"authResult\":0")); // as the app records the delay
    }

    @Test
    public void anOpeningLoggedOfflineIsUploadedWhenTheLogListIsRefreshed() throws Exception {
        login("5550001", "secret");
        LocalDatabase db = LocalDatabase.getInstance(activity);
        waitUntil(() -> db.getLoginUser() != null);
        com.quaroren.zima.data.entity.LogInfo opened = new com.quaroren.zima.data.entity.LogInfo();
        opened.setLockId("30000000000701");
        opened.setLockNo("d1");
        opened.setOperatorNo("op1");
        opened.setOperatorId(7);
        opened.setOperTime(new java.sql.Timestamp(System.currentTimeMillis()));
        opened.setState((short) 0); // not uploaded: the phone was offline
        db.saveOperateLog(opened);
        TaskLogActivity logs = Robolectric.buildActivity(TaskLogActivity.class,
                new android.content.Intent().putExtra("today", "today")).setup().get();
        logs.onRefresh(); // the list pulled down
        waitUntil(() -> db.getPendingOperateLogs().isEmpty());
        assertTrue(db.getPendingOperateLogs().isEmpty());
        assertTrue(server.rows("uploadlog").contains("\"lockId\":\"30000000000701\""));
    }

    @Test
    public void aNewerAppVersionIsOfferedAndItsDownloadQueued() throws Exception {
        String apk = SharedPreferencesTools.getUrls() + "app.apk";
        server.put("verInfos", "{\"verType\":1,\"nowVer\":9999,\"updateUrl\":\"" + apk + "\",\"verDetail\":\"fixes\"}");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        login("5550001", "secret");
        LocalDatabase db = LocalDatabase.getInstance(activity);
        waitUntil(() -> db.getLoginUser() != null);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.newAppVersionNextLL).performClick();
        waitUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.button_yes) != null);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.button_yes).performClick();
        android.app.DownloadManager downloads = (android.app.DownloadManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        waitUntil(() -> shadowOf(downloads).getRequestCount() > 0);
        assertEquals(apk, shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString()); // the shadow counts from 0
    }

    @Test
    public void theKeyServiceUploadsWhereThePhoneIs() throws Exception {
        login("5550001", "secret");
        LocalDatabase db = LocalDatabase.getInstance(activity);
        waitUntil(() -> db.getLoginUser() != null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager locations = (android.location.LocationManager)
                app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        Robolectric.buildService(com.quaroren.zima.service.KeyService.class).create();
        android.location.Location here = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
        here.setLatitude(48.25);
        here.setLongitude(16.5);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        waitUntil(() -> server.rows("setlocation2").contains("48.25"));
        assertTrue(server.rows("setlocation2").contains("\"operatorNo\":\"op1\""));
        assertTrue(server.rows("setlocation2").contains("16.5"));
    }

    /**
     * The login user's authorisation of lock d1 (until authEnd, ms) and the lock's NKey at the server; after the login
     * the key service runs and the lock is touched (the key stand-in, linked as KeyDeviceJobsTest does), holding the
     * NKey as the app writes it.
     */
    private zimadevice001.FieldKey touchLockAuthorisedUntil(long authEnd) throws Exception {
        long now = System.currentTimeMillis();
        server.put("devices", "{\"deviceNo\":\"d1\",\"deviceId\":\"30000000000701\",\"devicename\":\"Gate\","
                + "\"stationNo\":\"st1\",\"companyNo\":\"c1\"}");
        server.put("lockAuths", "{\"lockId\":\"30000000000701\",\"lockNo\":\"d1\",\"operId\":\"op1\",\"authType\":1,"
                + "\"state\":1,\"authValue1\":\"" + (now / 1000 - 3600) + "\",\"authValue2\":\"" + authEnd / 1000 + "\",\"companyNo\":\"c1\"}");
        server.put("lockNKeys", "{\"lockId\":\"30000000000701\",\"lockNKey\":\"nkey0001\",\"companyNo\":\"c1\"}");
        login("5550001", "secret");
        LocalDatabase db = LocalDatabase.getInstance(activity);
        waitUntil(() -> !db.getLockAuths().isEmpty() && db.getDeviceById("30000000000701") != null);
        com.quaroren.zima.service.KeyService.syncMode = false; // the main screen's mode; the sheet list leaves it on
        Robolectric.buildService(com.quaroren.zima.service.KeyService.class).create().startCommand(0, 1);
        zimadevice001.FieldKey key = new zimadevice001.FieldKey(com.quaroren.zima.util.StringUtils2.MIN_TIMESTAMP.getTime(),
                new byte[] {0x20, 0x00, 0x00, 0x10, 0x22, 0x15});
        key.lockId = new byte[] {0x30, 0x00, 0x00, 0x00, 0x00, 0x07};
        byte[] held = new byte[32];
        com.quaroren.zima.util.CommUtils.getInstance().getNKey(com.quaroren.zima.tools.CipherTools.encrypt("nkey0001"), held);
        key.lockNKey = new String(held, 0, 8);
        com.quaroren.zima.ble.DeviceManager devices = KeyDeviceJobsTest.link(key);
        devices.state.setConnected(true); // the lock's Bluetooth link is up
        devices.getBleState();
        return key;
    }

    @Test
    public void anAuthorisedUserOpensTheTouchedLockAndItsOpeningIsUploaded() throws Exception {
        zimadevice001.FieldKey key = touchLockAuthorisedUntil(System.currentTimeMillis() + 3600_000L);
        waitUntil(() -> server.rows("uploadlog").contains("30000000000701"));
        assertTrue(key.lockOpen);
        assertTrue(server.rows("uploadlog").contains("\"operatorNo\":\"op1\""));
    }

    @Test
    public void aLockOpenedByItsSheetOpensTheSheetsPreventiveScreenAndItsLogIsUploadedWithTheLock() throws Exception {
        java.text.SimpleDateFormat seconds = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long now = System.currentTimeMillis();
        putSheet("s1", 4, "op1", "\"authResult\":1,\"state\":0,\"deviceNo\":\"d1\",\"starttime\":\""
                + seconds.format(new java.util.Date(now - 3600_000L)) + "\",\"endtime\":\"" + seconds.format(new java.util.Date(now + 3600_000L)) + "\"");
        server.put("configs", "{\"configId\":946,\"value\":\"1\",\"companyNo\":\"c1\"}"); // the sheet's screen follows
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new android.content.pm.Signature[] {new android.content.pm.Signature("0123456789abcdef")}; // not the release key
        Robolectric.buildActivity(MainActivity.class).setup();
        zimadevice001.FieldKey key = touchLockAuthorisedUntil(now - 60_000L); // only the sheet's key opens it
        waitUntil(() -> server.rows("uploadlog").contains("\"reason\":\"s1\""));
        assertTrue(key.lockOpen);
        android.content.Intent next;
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && !PreventiveActivity.class.getName().equals(next.getComponent().getClassName()));
        assertEquals("s1", next.getStringExtra("uid"));

        com.quaroren.zima.ble.DeviceManager devices = com.quaroren.zima.ble.DeviceManager.getInstance();
        waitUntil(() -> !devices.busy);
        devices.getBleInfo(); // the lock's log, kept by the key service
        waitUntil(() -> !devices.busy);
        Robolectric.buildActivity(TaskLogActivity.class, new android.content.Intent().putExtra("today", "today")).setup().get().onRefresh();
        waitUntil(() -> server.rows("uploadlog").contains("\"keyId\":\"20000010221501\""));
        assertTrue(server.rows("uploadlog").matches(".*\\{\"lockId\":\"30000000000701\"[^}]*\"keyId\":\"20000010221501\",\"lockNo\":\"d1\".*"));
    }

    @Test
    public void theTouchedLockIsBoundToTheDeviceChosenAtItsStation() throws Exception {
        server.put("companys", "{\"companyno\":\"c1\",\"type\":0}");
        server.put("stations", "{\"stationNo\":\"st1\",\"companyNo\":\"c1\",\"stationName\":\"Depot\"}");
        server.put("devices", "{\"deviceNo\":\"d2\",\"devicename\":\"New gate\",\"stationNo\":\"st1\",\"companyNo\":\"c1\"}");
        touchLockAuthorisedUntil(System.currentTimeMillis() + 3600_000L);
        waitUntil(() -> com.quaroren.zima.service.KeyService.currentDevice != null);
        BindDeviceActivity bind = Robolectric.buildActivity(BindDeviceActivity.class).setup().get();
        android.widget.ListView stations = bind.findViewById(R.id.lv);
        waitUntil(() -> stations.getAdapter().getCount() > 0);
        stations.performItemClick(null, 0, 0);
        androidx.recyclerview.widget.RecyclerView devices = bind.findViewById(R.id.recycle_view);
        waitUntil(() -> devices.getChildCount() == 2);
        for (int i = 0; i < devices.getChildCount(); i++) {
            android.widget.TextView name = devices.getChildAt(i).findViewById(R.id.device_Name);
            if ("New gate".contentEquals(name.getText())) {
                name.performClick();
            }
        }
        bind.findViewById(R.id.ok).performClick();
        waitUntil(() -> server.rows("devices").contains("\"deviceNo\":\"d2\",\"devicename\":\"New gate\",\"stationNo\":\"st1\","
                + "\"companyNo\":\"c1\",\"deviceId\":\"30000000000701\""));
        assertTrue(server.rows("devices").contains("\"companyNo\":\"c1\",\"deviceId\":\"30000000000701\""));
    }

    @Test
    public void aNewLockTouchedWhileTheBindScreenConnectsIsOfferedThereForBinding() throws Exception {
        login("5550001", "secret");
        LocalDatabase db = LocalDatabase.getInstance(activity);
        waitUntil(() -> db.getLoginUser() != null);
        SharedPreferencesTools.setKeyMac("00:11:22:33:44:55"); // the bind screen's key
        BindDeviceActivity bind = Robolectric.buildActivity(BindDeviceActivity.class).setup().get();
        Robolectric.buildService(com.quaroren.zima.service.KeyService.class).create().startCommand(0, 1);
        com.quaroren.zima.service.KeyService.syncMode = false; // the main screen's mode, as in touchLockAuthorisedUntil
        com.quaroren.zima.service.KeyService.connecting = true; // as the bind screen's connectKey sets it
        zimadevice001.FieldKey key = new zimadevice001.FieldKey(com.quaroren.zima.util.StringUtils2.MIN_TIMESTAMP.getTime(),
                new byte[] {0x20, 0x00, 0x00, 0x10, 0x22, 0x15});
        key.lockId = new byte[] {0x30, 0x00, 0x00, 0x00, 0x00, 0x08}; // no device of the server's has it
        com.quaroren.zima.ble.DeviceManager devices = KeyDeviceJobsTest.link(key);
        devices.state.setConnected(true);
        devices.getBleState();
        android.widget.TextView lock = bind.findViewById(R.id.lock2);
        waitUntil(() -> "30000000000801".contentEquals(lock.getText()));
        com.quaroren.zima.service.KeyService.connecting = false; // the screen's connection ends
        assertEquals("30000000000801", lock.getText().toString());
    }

    @Test
    public void theTouchedLocksNKeyIsResetFromTheKeyTheServerHolds() throws Exception {
        byte[] plain = "0123456789abcdef".getBytes(); // the lock's key as the bind screen wrapped it for op1
        String held = com.quaroren.zima.util.StringUtils2.toHexString(com.quaroren.zima.util.StringUtils2.aesEncrypt(plain,
                com.quaroren.zima.util.StringUtils2.md5Bytes("op1<nkey-salt>")));
        server.put("lockNKeys", "{\"lockId\":\"30000000000701\",\"lockNKey\":\"" + held + "\",\"companyNo\":\"c1\"}");
        zimadevice001.FieldKey key = touchLockAuthorisedUntil(System.currentTimeMillis() - 60_000L);
        byte[] nKey = new byte[32];
        com.quaroren.zima.util.CommUtils.getInstance().getNKey(com.quaroren.zima.tools.CipherTools.encrypt(new String(plain)), nKey);
        key.lockNKey = new String(nKey, 0, 8);
        waitUntil(() -> com.quaroren.zima.service.KeyService.currentDevice != null);
        OfflineToolsTest.bluetoothLeOn();
        BindDeviceActivity bind = Robolectric.buildActivity(BindDeviceActivity.class).setup().get();
        bind.findViewById(R.id.modify2).performClick();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !server.rows("lockNKeys").contains(held));
        assertTrue(!key.lockNKey.equals(new String(nKey, 0, 8))); // the lock took the new keys
        assertTrue(!server.rows("lockNKeys").contains(held));
        java.util.regex.Matcher reset = java.util.regex.Pattern.compile("\"lockNKey\":\"([0-9A-Fa-f]{32,})\"").matcher(server.rows("lockNKeys"));
        assertTrue(reset.find());
        com.quaroren.zima.ble.DeviceManager devices = com.quaroren.zima.ble.DeviceManager.getInstance();
        waitUntil(() -> !devices.busy);
        devices.writeData(com.quaroren.zima.util.AppUtils.encodeKey(com.quaroren.zima.util.StringUtils2.decryptHex(reset.group(1),
                com.quaroren.zima.util.StringUtils2.md5Bytes("op1<nkey-salt>"))), 60 * 1000, 0, false); // the server's key opens it
        waitUntil(() -> key.lockOpen);
        assertTrue(key.lockOpen);
    }

    @Test
    public void anAuthorisationChosenInTheOfflineToolsIsWrittenToTheKeyAndListedFromIt() throws Exception {
        long now = System.currentTimeMillis();
        server.put("configs", "{\"configId\":101,\"value\":\"0\",\"companyNo\":\"c1\"}"); // no key regions
        server.put("lockAuths", "{\"lockId\":\"30000000000701\",\"lockNo\":\"d1\",\"operId\":\"op1\",\"authType\":1,"
                + "\"state\":1,\"authValue1\":\"" + (now / 1000 - 3600) + "\",\"authValue2\":\"" + (now / 1000 + 7200) + "\",\"companyNo\":\"c1\"}");
        server.put("lockNKeys", "{\"lockId\":\"30000000000701\",\"lockNKey\":\"nkey0001\",\"companyNo\":\"c1\"}");
        login("5550001", "secret");
        LocalDatabase db = LocalDatabase.getInstance(activity);
        waitUntil(() -> !db.getLockAuths().isEmpty() && db.getConfig("101") != null);
        zimadevice001.FieldKey key = new zimadevice001.FieldKey(com.quaroren.zima.util.StringUtils2.MIN_TIMESTAMP.getTime(),
                new byte[] {0x20, 0x00, 0x00, 0x10, 0x22, 0x15});
        KeyDeviceJobsTest.link(key).state.setConnected(true);

        AToolsActivity tools = Robolectric.buildActivity(AToolsActivity.class).setup().get();
        OfflineToolsTest.offlineTools(tools.getWindow().getDecorView()).performItemClick(null, 2, 0); // download
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog times = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        java.util.ArrayList<android.view.View> endLabel = new java.util.ArrayList<>();
        times.getWindow().getDecorView().findViewsWithText(endLabel, tools.getString(R.string.atools_end_time), android.view.View.FIND_VIEWS_WITH_TEXT);
        String end = ((EditText) ((android.view.ViewGroup) endLabel.get(0).getParent()).getChildAt(3)).getText().toString();
        assertTrue(end, com.quaroren.zima.util.AppUtils.toTimestamp(end).getTime() > now + 3600_000L); // the user's 18 hours ahead
        times.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); // the default times
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog auths = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        auths.findViewById(R.id.all).performClick();
        auths.findViewById(R.id.ok).performClick();
        waitUntil(() -> key.authorisations.size() == 1);
        assertEquals(1, key.authorisations.size());

        shadowOf(Looper.getMainLooper()).idle();
        OfflineToolsTest.offlineTools(tools.getWindow().getDecorView()).performItemClick(null, 1, 0); // view them
        waitUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.mylistview) != null
                && ((android.widget.ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.mylistview)).getCount() == 1);
        android.widget.ListView listed = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.mylistview);
        assertEquals(1, listed.getCount());
        assertEquals("30000000000701", ((com.quaroren.zima.data.entity.KeyAuthInterval) listed.getItemAtPosition(0)).lockId);
        assertEquals(1, key.authorisations.size());

        db.clearConfig(); // no key regions set at all: the same authorisation is offered
        OfflineToolsTest.offlineTools(tools.getWindow().getDecorView()).performItemClick(null, 2, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((android.widget.ListView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.mylistview)).getCount());
    }

    @Test
    public void anExpiredAuthorisationIsRefusedHereAndAtTheServer() throws Exception {
        zimadevice001.FieldKey key = touchLockAuthorisedUntil(System.currentTimeMillis() - 60_000L);
        String refused = activity.getString(R.string.key_no_nkey);
        waitUntil(() -> refused.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(refused, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(!key.lockOpen);
    }

    @Test
    public void aWrongPasswordStoresNoUser() throws Exception {
        login("5550001", "wrong");
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(LocalDatabase.getInstance(activity).getLoginUser());
    }

    @Test
    public void thePrivacyAgreementShowsItsText() {
        activity.findViewById(R.id.textViewPrivacy).performClick();
        android.widget.TextView text = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.tv_content);
        assertTrue(text.getText().toString().startsWith("Privacy agreement"));
    }

    @Test
    public void anEmptyAccountIsMarkedAndNotSent() throws Exception {
        login("", "secret");
        assertNotNull(((EditText) activity.findViewById(R.id.editTextPhone)).getError());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(LocalDatabase.getInstance(activity).getLoginUser());
    }
}
