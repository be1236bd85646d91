package com.quaroren.zima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.quaroren.zima.data.entity.LogInfo;
import com.quaroren.zima.data.entity.LoginUser;
import com.quaroren.zima.data.entity.Station;
import com.quaroren.zima.data.entity.Token;
import com.quaroren.zima.data.entity.WorkSheel;
import com.quaroren.zima.data.entity.WorkSheel2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.Timestamp;
import java.util.List;

/** The DAO's queries the jobs rest on, on Robolectric's SQLite (task_db.db of DatabaseHelper). */
@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {
    private LocalDatabase db;

    @Before
    public void open() {
        db = LocalDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.clearAll(); // the DAO is one per process: start from an empty one
    }

    @After
    public void close() {
        db.close();
    }

    private static Station station(String no, String name, String companyNo) {
        Station s = new Station();
        s.setStationNo(no);
        s.setStationName(name);
        s.setCompanyNo(companyNo);
        s.setState((short) 1);
        s.setLat(1.5);
        s.setLng(2.5);
        s.setAlt(0.0);
        return s;
    }

    @Test
    public void stationIsStoredOnceAndFoundByNumberAndCompany() {
        db.saveStation(station("S1", "North", "C1"));
        db.saveStation(station("S2", "South", "C2"));
        db.saveStation(station("S1", "North renamed", "C1"));

        assertEquals("North renamed", db.getStationByNo("S1").getStationName());
        assertEquals(1.5, db.getStationByNo("S1").getLat(), 0.0);
        assertNull(db.getStationByNo("S9"));
        List<Station> ofC1 = db.getStationsByCompany("C1");
        assertEquals(1, ofC1.size());
        assertEquals("S1", ofC1.get(0).getStationNo());
        assertEquals(2, db.getStations().size());
    }

    @Test
    public void workSheetStateChangeIsStored() {
        WorkSheel ws = new WorkSheel();
        ws.setUid("W1");
        ws.setStationNo("S1");
        ws.setApplyOperNo("OP1");
        ws.setState((short) 0);
        ws.setAuthResult((short) 0);
        ws.setFirstAuthState((short) 0);
        ws.setApplyTime(Timestamp.valueOf("2024-03-01 08:00:00"));
        ws.setEndtime(Timestamp.valueOf("2024-03-02 18:00:00"));
        db.saveWorkSheel(ws);

        WorkSheel stored = db.getWorkSheel("W1");
        assertEquals(0, (short) stored.getAuthResult());
        assertEquals(Timestamp.valueOf("2024-03-02 18:00:00"), stored.getEndtime());
        assertEquals(1, db.getWorkSheelsByOperatorAndStation("OP1", "S1").size());
        assertEquals(0, db.getWorkSheelsByOperatorAndStation("OP2", "S1").size());

        ws.setAuthResult((short) 1);
        ws.setFirstAuthState((short) 3);
        ws.setEndtime(Timestamp.valueOf("2024-03-03 18:00:00"));
        WorkSheel2 current = new WorkSheel2();
        current.setWorkSheel(ws);
        db.updateWorkSheelAuth(current);

        stored = db.getWorkSheel("W1");
        assertEquals(1, (short) stored.getAuthResult());
        assertEquals(3, (short) stored.getFirstAuthState());
        assertEquals(Timestamp.valueOf("2024-03-03 18:00:00"), stored.getEndtime());
    }

    private static LogInfo log(int operatorId, String lockId, String time) {
        LogInfo log = new LogInfo();
        log.setOperatorId(operatorId);
        log.setOperatorNo("OP" + operatorId);
        log.setLockId(lockId);
        log.setOperType((short) 0);
        log.setState((short) 0);
        log.setOperTime(Timestamp.valueOf(time));
        return log;
    }

    @Test
    public void operatorLogsAreListedNewestFirstAndMarkedUploaded() {
        LogInfo older = log(7, "L1", "2024-03-01 08:00:00");
        db.saveOperateLog(older);
        db.saveOperateLog(log(7, "L2", "2024-03-01 09:00:00"));
        db.saveOperateLog(log(8, "L3", "2024-03-01 10:00:00"));

        List<LogInfo> logs = db.getOperateLogsByOperatorId(7);
        assertEquals(2, logs.size());
        assertEquals("L2", logs.get(0).getLockId());
        assertEquals("L1", logs.get(1).getLockId());
        assertEquals(3, db.getPendingOperateLogs().size());

        db.markOperateLogUploaded(older);
        List<LogInfo> pending = db.getPendingOperateLogs();
        assertEquals(2, pending.size());
        for (LogInfo l : pending) {
            assertEquals(false, "L1".equals(l.getLockId()));
        }
        LogInfo uploaded = db.getOperateLogsByOperatorId(7).get(1);
        assertEquals(1, uploaded.getState());
        assertNotNull(uploaded.getUploadTime());
    }

    @Test
    public void loginUserAndTokenAreStoredAndUpdated() {
        assertNull(db.getLoginUser());
        LoginUser user = new LoginUser();
        user.setPhone("5550100");
        user.setOperatorNo("OP7");
        user.setOperatorId(7);
        user.setType(2);
        user.setTime(Timestamp.valueOf("2024-03-01 08:00:00"));
        db.saveLoginUser(user);

        LoginUser stored = db.getLoginUser();
        assertEquals("5550100", stored.getPhone());
        assertEquals("OP7", stored.getOperatorNo());
        assertEquals(Timestamp.valueOf("2024-03-01 08:00:00"), stored.getTime());

        Token token = new Token();
        token.setOperatorNo("OP7");
        token.setToken("t-1");
        token.setDeviceType(1);
        token.setIsUpload(0);
        db.saveToken(token);
        assertEquals("t-1", db.getToken().getToken());

        token.setIsUpload(1);
        db.updateToken(token);
        assertEquals(1, db.getToken().getIsUpload());

        db.clearAll();
        assertNull(db.getLoginUser());
    }

    @Test
    public void aNewPushTokenIsSaved() {
        db.clearToken();
        org.robolectric.Robolectric.buildService(com.quaroren.zima.firebase.IFirebaseMessagingService.class).create().get()
                .onNewToken("t-2");
        assertEquals("t-2", db.getToken().getToken());
    }
}
