/*
 * Local SQLite store for the app. A single shared LocalDatabase opens task_db.db through
 * DatabaseHelper, and most public methods run one query, update or delete on one table, copying
 * columns by name between cursors, ContentValues and the entity objects. Saves mostly follow an
 * upsert pattern: an update keyed on the entity's identifying columns runs first, and a plain
 * insert follows only when no row changed. Several tables (LoginUser, TaskNotification, VerInfo,
 * TimeInfo) are kept to one row by clearing them before the insert. Times are stored as text from
 * StringUtils2.formatDateTime and read back with parseTimestamp, so any update or delete that
 * matches on a time column relies on both sides using that same formatter. Callers obtain the
 * object from getInstance, may wrap batches in beginTransaction and endTransaction, and must call
 * getInstance again after close.
 */
package com.quaroren.zima;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quaroren.zima.ble.DeviceManager;
import com.quaroren.zima.data.entity.AddTaskPicData;
import com.quaroren.zima.data.entity.AuthNotification;
import com.quaroren.zima.data.entity.BleKey;
import com.quaroren.zima.data.entity.Carrier;
import com.quaroren.zima.data.entity.Company;
import com.quaroren.zima.data.entity.Config;
import com.quaroren.zima.data.entity.Device;
import com.quaroren.zima.data.entity.DeviceType;
import com.quaroren.zima.data.entity.EntryWorker;
import com.quaroren.zima.data.entity.Holiday;
import com.quaroren.zima.data.entity.ImgFile;
import com.quaroren.zima.data.entity.InitOrResetNKey;
import com.quaroren.zima.data.entity.InspectItem;
import com.quaroren.zima.data.entity.KeyDist;
import com.quaroren.zima.data.entity.KeySynLog2;
import com.quaroren.zima.data.entity.KeyboardPwd;
import com.quaroren.zima.data.entity.Keys;
import com.quaroren.zima.data.entity.LockAuth;
import com.quaroren.zima.data.entity.LockNKey;
import com.quaroren.zima.data.entity.LogInfo;
import com.quaroren.zima.data.entity.LoginUser;
import com.quaroren.zima.data.entity.NewNKey;
import com.quaroren.zima.data.entity.OperDist;
import com.quaroren.zima.data.entity.OperFailLog;
import com.quaroren.zima.data.entity.OperFuncAuth;
import com.quaroren.zima.data.entity.Operator;
import com.quaroren.zima.data.entity.OperatorKey;
import com.quaroren.zima.data.entity.PhotoData;
import com.quaroren.zima.data.entity.Station;
import com.quaroren.zima.data.entity.SysName;
import com.quaroren.zima.data.entity.TaskNotification;
import com.quaroren.zima.data.entity.TimeInfo2;
import com.quaroren.zima.data.entity.Token;
import com.quaroren.zima.data.entity.TroubleItem;
import com.quaroren.zima.data.entity.VerInfo;
import com.quaroren.zima.data.entity.WorkSheel;
import com.quaroren.zima.data.entity.WorkSheel2;
import com.quaroren.zima.data.entity.WorkSheelTemp;
import com.quaroren.zima.data.entity.WorkType;
import com.quaroren.zima.tools.SharedPreferencesTools;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zima.util.UpdateChecker;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one writable SQLiteDatabase for the whole process. Only getInstance and close are
 * synchronized; every other method calls straight into the shared SQLiteDatabase and relies on its
 * own internal locking, so two threads can interleave separate calls, for example one thread
 * clearing a table while another is mid-way through an update-then-insert save.
 */
public class LocalDatabase {
	/**
	 * Lazily created singleton. close sets it back to null so the next getInstance opens a fresh
	 * connection. saveWorkSheel and saveOperator reach sibling methods through this static field
	 * rather than through this, so they expect it to be set when they run.
	 */
	private static LocalDatabase instance;
	/**
	 * Opened once in the constructor and used by every method until close; after close, any call
	 * on an old reference hits a closed database.
	 */
	private SQLiteDatabase database;

	private LocalDatabase(Context context) {
		// The file name and the version argument 64 go to DatabaseHelper; getWritableDatabase is
		// called at once, so the first getInstance does all the opening work on the caller's
		// thread.
		DatabaseHelper dbHelper = new DatabaseHelper(context, "task_db.db", null, 64);
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Only the context passed on the first call, or the first call after close, is used; later
	 * calls ignore their argument. The static synchronized modifier stops two threads from both
	 * seeing null and each building an instance.
	 */
	public synchronized static LocalDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new LocalDatabase(context);
		}
		return instance;
	}

	/** 关闭数据库，下次getInstance重新打开
	 */
	public synchronized void close() {
		// Closing first and then clearing the field means the next getInstance reopens the
		// database, while any caller still holding the old reference gets IllegalStateException
		// from the closed SQLiteDatabase.
		database.close();
		instance = null;
	}

	/**
	 * Copies every stored work-order field except uid into values. The insert path of
	 * saveWorkSheel adds uid itself, while updateWorkSheel uses uid as its where key, which is why
	 * uid stays out of this shared helper. All time fields go through formatDateTime so
	 * readWorkSheel can parse them back with the same rules.
	 */
	private void fillWorkSheelValues(WorkSheel workSheel, ContentValues values) {
		values.put("state", workSheel.getState());
		values.put("content", workSheel.getContent());
		values.put("reason", workSheel.getReason());
		values.put("stationNo", workSheel.getStationNo());
		values.put("deviceNo", workSheel.getDeviceNo());
		values.put("companyNo", workSheel.getCompanyNo());
		values.put("applyComNo", workSheel.getApplyComNo());
		values.put("applyOperNo", workSheel.getApplyOperNo());
		values.put("applyTime", StringUtils2.formatDateTime(workSheel.getApplyTime()));
		values.put("authComNo", workSheel.getAuthComNo());
		values.put("authOperNo", workSheel.getAuthOperNo());
		values.put("authTime", StringUtils2.formatDateTime(workSheel.getAuthTime()));
		values.put("authResult", workSheel.getAuthResult());
		// The key is spelt starTtime here while readWorkSheel reads startTime; SQLite resolves
		// column names case-insensitively, so both refer to the same column.
		values.put("starTtime", StringUtils2.formatDateTime(workSheel.getStarttime()));
		values.put("endTime", StringUtils2.formatDateTime(workSheel.getEndtime()));
		values.put("finishtime", StringUtils2.formatDateTime(workSheel.getFinishtime()));
		values.put("planType", workSheel.getPlanType());
		values.put("workType", workSheel.getWorkType());
		values.put("finishB", workSheel.getFinishB());
		values.put("finishL", workSheel.getFinishL());
		values.put("finishAddr", workSheel.getFinishAddr());

		// A null firstAuthState is stored as 0 rather than NULL, so queries that bind
		// firstAuthState "0" in queryWorkSheets also find orders that never had the state set.
		values.put("firstAuthState", (workSheel.getFirstAuthState() == null ? (short) 0 : workSheel.getFirstAuthState()));
		values.put("firstAuthTime", StringUtils2.formatDateTime(workSheel.getFirstAuthTime()));
		values.put("firstAuthOperNo", workSheel.getFirstAuthOperNo());
		values.put("firstAuthComNo", workSheel.getFirstAuthComNo());

		// Same defaulting as firstAuthState: a null allocatState becomes 0, matching
		// updateWorkSheelAuth, which applies the same rule.
		values.put("allocatState", (workSheel.getAllocatState() == null ? (short) 0 : workSheel.getAllocatState()));
		values.put("allocatTime", StringUtils2.formatDateTime(workSheel.getAllocatTime()));
		values.put("allocatOperNo", workSheel.getAllocatOperNo());
		values.put("allocatComNo", workSheel.getAllocatComNo());
		values.put("allocatRemark", workSheel.getAllocatRemark());
		values.put("carrier", workSheel.getCarrier());
		values.put("hintFlag", workSheel.getHintFlag());
		values.put("kbpwd", workSheel.getKbpwd());
		values.put("destB", workSheel.getDestB());
		values.put("destL", workSheel.getDestL());
		values.put("destAddr", workSheel.getDestAddr());
		values.put("mac", workSheel.mac);
		// workerNo is matched alongside applyOperNo in every operator query, so an order shows up
		// both for the operator who applied and for the assigned worker.
		values.put("workerNo", workSheel.workerNo);
		values.put("signState", workSheel.getSignState());
		values.put("signTime", StringUtils2.formatDateTime(workSheel.getSignTime()));

		// When a start stamp is present it overrides the starTtime value put above, because
		// ContentValues.put replaces an existing key. The stamp is taken as whole seconds and
		// multiplied by 1000 for Timestamp's millisecond constructor: "1700000000" becomes new
		// Timestamp(1700000000000L), then formatted text. A value that is not a number throws
		// inside the try and is ignored, leaving the getStarttime value in place.
		if (!StringUtils2.isEmpty(workSheel.starttimeStamp)) {
			try {
				long et = Long.parseLong(workSheel.starttimeStamp);
				values.put("starTtime", StringUtils2.formatDateTime(new Timestamp(et * 1000L)));
			} catch (Exception ex) {
			}
		}
		// Same override for endTime: a parsable endtimeStamp wins over getEndtime, a non-numeric
		// one is silently skipped.
		if (!StringUtils2.isEmpty(workSheel.endtimeStamp)) {
			try {
				long et = Long.parseLong(workSheel.endtimeStamp);
				values.put("endTime", StringUtils2.formatDateTime(new Timestamp(et * 1000L)));
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Thin wrappers so every time column in the class is parsed and formatted by the same
	 * StringUtils2 routines.
	 */
	private Timestamp parseTime(String dateStr) {
		return StringUtils2.parseTimestamp(dateStr);
	}

	/**
	 * Used both to write time columns and to build selection arguments for time-keyed updates and
	 * deletes, so those only match rows whose text was written by this same formatter.
	 */
	private String formatTime(Timestamp time) {
		return StringUtils2.formatDateTime(time);
	}

	/**
	 * 从游标读取密码键盘
	 */
	private void readKeyboardPwd(KeyboardPwd keyboardPwd, Cursor cursor) {
		// Fills an existing object from the cursor's current row; the caller owns the cursor, its
		// position and closing it. Shared by getPendingKeyboardPwds and getUnuploadedKeyboardPwds
		// so both lists carry the same fields.
		keyboardPwd.id = cursor.getInt(cursor.getColumnIndex("id"));
		keyboardPwd.lockId = cursor.getString(cursor.getColumnIndex("lockId"));
		keyboardPwd.keyNum = cursor.getInt(cursor.getColumnIndex("keyNum"));
		keyboardPwd.pwd = cursor.getString(cursor.getColumnIndex("pwd"));
		keyboardPwd.downFlag = cursor.getInt(cursor.getColumnIndex("downFlag"));
		keyboardPwd.downTime = parseTime(cursor.getString(cursor
				.getColumnIndex("downTime")));
		keyboardPwd.upFlag = cursor.getInt(cursor.getColumnIndex("upFlag"));
	}

	/**
	 * 从游标读取工单
	 */
	private boolean readWorkSheel(WorkSheel workSheel, Cursor cursor) {
		// Maps one WorkSheel row onto the given object. Besides copying columns, it derives
		// starttimeStamp and endtimeStamp from the parsed times so a loaded order carries both
		// forms that fillWorkSheelValues can later write back.
		workSheel.setState(cursor.getShort(cursor.getColumnIndex("state")));
		workSheel.setContent(cursor.getString(cursor.getColumnIndex("content")));
		workSheel.setReason(cursor.getString(cursor.getColumnIndex("reason")));
		workSheel.setUid(cursor.getString(cursor.getColumnIndex("uid")));
		workSheel.setStationNo(cursor.getString(cursor.getColumnIndex("stationNo")));
		workSheel.setDeviceNo(cursor.getString(cursor.getColumnIndex("deviceNo")));
		workSheel.setCompanyNo(cursor.getString(cursor.getColumnIndex("companyNo")));
		workSheel.setApplyComNo(cursor.getString(cursor.getColumnIndex("applyComNo")));
		workSheel.setApplyOperNo(cursor.getString(cursor.getColumnIndex("applyOperNo")));
		workSheel.setApplyTime(parseTime(cursor.getString(cursor
				.getColumnIndex("applyTime"))));
		workSheel.setAuthComNo(cursor.getString(cursor.getColumnIndex("authComNo")));
		workSheel.setAuthOperNo(cursor.getString(cursor.getColumnIndex("authOperNo")));
		workSheel.setAuthTime(parseTime(cursor.getString(cursor
				.getColumnIndex("authTime"))));
		workSheel.setAuthResult(cursor.getShort(cursor.getColumnIndex("authResult")));
		workSheel.setStarttime(parseTime(cursor.getString(cursor
				.getColumnIndex("startTime"))));
		workSheel.setEndtime(parseTime(cursor.getString(cursor
				.getColumnIndex("endTime"))));
		workSheel.setFinishtime(parseTime(cursor.getString(cursor
				.getColumnIndex("finishtime"))));
		workSheel.setPlanType(cursor.getInt(cursor.getColumnIndex("planType")));
		workSheel.setWorkType(cursor.getInt(cursor.getColumnIndex("workType")));
		workSheel.setFinishB(cursor.getDouble(cursor.getColumnIndex("finishB")));
		workSheel.setFinishL(cursor.getDouble(cursor.getColumnIndex("finishL")));
		workSheel.setFinishAddr(cursor.getString(cursor.getColumnIndex("finishAddr")));
		workSheel.setFirstAuthState(cursor.getShort(cursor.getColumnIndex("firstAuthState")));
		workSheel.setFirstAuthTime(StringUtils2.parseTimestamp(cursor.getString(cursor
				.getColumnIndex("firstAuthTime"))));
		workSheel.setFirstAuthOperNo(cursor.getString(cursor.getColumnIndex("firstAuthOperNo")));
		workSheel.setFirstAuthComNo(cursor.getString(cursor.getColumnIndex("firstAuthComNo")));
		workSheel.setAllocatState(cursor.getShort(cursor.getColumnIndex("allocatState")));
		workSheel.setAllocatTime(parseTime(cursor.getString(cursor
				.getColumnIndex("allocatTime"))));
		workSheel.setAllocatOperNo(cursor.getString(cursor.getColumnIndex("allocatOperNo")));
		workSheel.setAllocatComNo(cursor.getString(cursor.getColumnIndex("allocatComNo")));
		workSheel.setAllocatRemark(cursor.getString(cursor.getColumnIndex("allocatRemark")));
		workSheel.setCarrier(cursor.getInt(cursor.getColumnIndex("carrier")));
		workSheel.setHintFlag(cursor.getShort(cursor.getColumnIndex("hintFlag")));
		workSheel.setKbpwd(cursor.getString(cursor.getColumnIndex("kbpwd")));
		workSheel.setDestB(cursor.getDouble(cursor.getColumnIndex("destB")));
		workSheel.setDestL(cursor.getDouble(cursor.getColumnIndex("destL")));
		workSheel.setDestAddr(cursor.getString(cursor.getColumnIndex("destAddr")));
		workSheel.mac = cursor.getString(cursor.getColumnIndex("mac"));
		// The stamp fields are recomputed from the parsed Timestamps rather than stored, so right
		// after a load the stamp and the Timestamp agree; on save, fillWorkSheelValues gives the
		// stamp precedence.
		workSheel.starttimeStamp = StringUtils2.timestampToSeconds(workSheel.getStarttime());
		workSheel.endtimeStamp = StringUtils2.timestampToSeconds(workSheel.getEndtime());
		workSheel.workerNo = cursor.getString(cursor.getColumnIndex("workerNo"));
		workSheel.setSignState(cursor.getShort(cursor.getColumnIndex("signState")));
		workSheel.setSignTime(parseTime(cursor.getString(cursor
				.getColumnIndex("signTime"))));
		// Every path returns true, so the callers that test this result add every row they read.
		return true;
	}


	/**
	 * 删除开锁授权
	 */
	public void clearLockAuth() {
		// A null where clause makes SQLiteDatabase.delete remove every row of LockAuth.
		database.delete("LockAuth", null, null);
	}


	/*********************************************
	 * InspectItem表操作
	 **************************************************/

	/**
	 * 获取InspectItem
	 */
	public InspectItem getInspectItem(InspectItem inspectItem) {
		// A null probe returns null before any query runs.
		if (inspectItem == null) return null;
		InspectItem tmp = null;
		// Looks in InspectItem1, the per-order result table keyed by sheeluid and itemId, not in
		// the InspectItem template table that getInspectItems reads. Only the first matching row
		// is mapped; any further duplicates are ignored.
		Cursor cursor = database.query("InspectItem1", null,
				"sheeluid =? and itemId=?", new String[]{inspectItem.getSheeluid(), String.valueOf(inspectItem.getItemId())}, null, null, null);

		if (cursor.moveToFirst()) {
			tmp = new InspectItem();
			tmp.setId(cursor.getInt(cursor.getColumnIndex("id")));
			tmp.setItemId(cursor.getInt(cursor.getColumnIndex("itemId")));
			tmp.setItemIndex(cursor.getInt(cursor
					.getColumnIndex("itemIndex")));
			tmp.setItemType(cursor.getShort(cursor
					.getColumnIndex("itemType")));
			tmp.setItemTitle(cursor.getString(cursor
					.getColumnIndex("itemTitle")));
			tmp.setItemDetail(cursor.getString(cursor
					.getColumnIndex("itemDetail")));
			tmp.setShowImg(cursor.getShort(cursor
					.getColumnIndex("showImg")));
			tmp.setShowSel(cursor.getShort(cursor
					.getColumnIndex("showSel")));
			tmp.setShowRemark(cursor.getShort(cursor
					.getColumnIndex("showRemark")));
			tmp.setSelectItem(cursor.getString(cursor
					.getColumnIndex("selectItem")));

			tmp.setIsOk(cursor.getShort(cursor.getColumnIndex("isOk")));
			tmp.setPath(cursor.getString(cursor.getColumnIndex("path")));
			tmp.setSelectItem1(cursor.getString(cursor
					.getColumnIndex("selectItem1")));
			tmp.setRemark(cursor.getString(cursor
					.getColumnIndex("remark")));
			tmp.setSheeluid(cursor.getString(cursor
					.getColumnIndex("sheeluid")));
			tmp.setLat(cursor.getDouble(cursor.getColumnIndex("lat")));
			tmp.setLng(cursor.getDouble(cursor.getColumnIndex("lng")));
			tmp.setAlt(cursor.getDouble(cursor.getColumnIndex("alt")));
			tmp.setStatus(cursor.getShort(cursor
					.getColumnIndex("status")));
			tmp.setIsUpload(cursor.getShort(cursor
					.getColumnIndex("isUpload")));
			tmp.setCapTime(parseTime(cursor.getString(cursor
					.getColumnIndex("capTime"))));
		}
		// The cursor is closed on both paths; tmp is still null when no row matched.
		cursor.close();
		return tmp;
	}

	/**
	 * 查询非当前用户的开关锁日志，只上传非当前用户日志
	 */
	public List<LogInfo> getOperateLogsExcludingOperator(int operatorId) {
		// Returns rows of every other operatorId, newest first. Unlike getOperateLogsByOperatorId,
		// the battery column is not read here, so those objects keep the entity default for
		// battery.
		List<LogInfo> lstlog = new ArrayList<LogInfo>();
		// The desc order sorts the stored operTime text, not a parsed time value; the operatorId
		// is bound as its decimal text.
		Cursor cursor = database.query("OperateLog", null,
				"operatorId != ? ", new String[] { String.valueOf(operatorId) }, null, null, "operTime desc",
				null);
		if (cursor.moveToFirst()) {
			do {
				LogInfo log = new LogInfo();
				log.setLockId(cursor.getString(cursor
						.getColumnIndex("lockId")));
				log.setLockNo(cursor.getString(cursor
						.getColumnIndex("lockNo")));
				log.setOperatorNo(cursor.getString(cursor
						.getColumnIndex("operatorNo")));
				log.setOperTime(parseTime(cursor.getString(cursor
						.getColumnIndex("operTime"))));
				log.setOperType(cursor.getShort(cursor
						.getColumnIndex("operType")));
				log.setReason(cursor.getString(cursor
						.getColumnIndex("reason")));
				log.setState(cursor.getShort(cursor
						.getColumnIndex("state")));
				log.setOperatorId(cursor.getInt(cursor
						.getColumnIndex("operatorId")));
				log.setOpenType(cursor.getInt(cursor
						.getColumnIndex("openType")));
				log.setKeyId(cursor.getString(cursor
						.getColumnIndex("keyId")));
				log.setLng(cursor.getDouble(cursor.getColumnIndex("lng")));
				log.setLat(cursor.getDouble(cursor.getColumnIndex("lat")));
				log.setAlt(cursor.getDouble(cursor.getColumnIndex("alt")));
				log.setUploadTime(parseTime(cursor.getString(cursor
						.getColumnIndex("uploadTime"))));
				lstlog.add(log);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lstlog;
	}

	/**
	 * 保存TroubleItem到数据库
	 */
	public void upsertTroubleItemField(TroubleItem troubleItem, String fieldName) {
		// A null item does nothing. The field-specific update runs first; only when it changed no
		// row is a full row inserted, so the first save of an item writes every column regardless
		// of fieldName, and later saves touch just that field's columns.
		if (troubleItem != null) {
			int n = updateTroubleItemField(troubleItem, fieldName);
			if (n > 0) {
				return;
			}

			ContentValues values = new ContentValues();
			values.put("id", troubleItem.getId());
			values.put("itemId", troubleItem.getItemId());
			values.put("itemIndex", troubleItem.getItemIndex());
			values.put("itemType", troubleItem.getItemType());
			values.put("itemTitle", troubleItem.getItemTitle());
			values.put("itemDetail", troubleItem.getItemDetail());
			values.put("companyNo", troubleItem.getCompanyNo());
			values.put("remark", troubleItem.getRemark());
			values.put("sheeluid", troubleItem.getSheeluid());
			values.put("status", troubleItem.getStatus());
			values.put("latIn", troubleItem.getLatIn());
			values.put("lngIn", troubleItem.getLngIn());
			values.put("capTimeIn", formatTime(troubleItem.getCapTimeIn()));
			values.put("uploadIn", troubleItem.getUploadIn());
			values.put("pathIn", troubleItem.getPathIn());
			values.put("latOut", troubleItem.getLatOut());
			values.put("lngOut", troubleItem.getLngOut());
			values.put("capTimeOut", formatTime(troubleItem.getCapTimeOut()));
			values.put("uploadOut", troubleItem.getUploadOut());
			values.put("pathOut", troubleItem.getPathOut());
			// Booleans are stored as 1 or 0; getTroubleItem and getTroubleItems read them back by
			// comparing with 1.
			values.put("ok", troubleItem.isOk() ? 1 : 0);
			values.put("sel", troubleItem.isSel() ? 1 : 0);
			database.insert("TroubleItem1", null, values);
		}
	}

	/**
	 * Returns false only when delete throws; an already empty table still gives true.
	 */
	public boolean clearLoginUser() {
		try {
			database.delete("LoginUser", null, null);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 查询巡检项目
	 */
	public List<InspectItem> getInspectItemsBySheel(String sheeluid) {
		// Reads every InspectItem1 row for one order with no ORDER BY, so the list follows
		// SQLite's row order rather than itemIndex; getInspectItems, by contrast, sorts its
		// template rows by itemIndex.
		InspectItem inspectItem = null;
		List<InspectItem> lstInspectItems = new ArrayList<InspectItem>();
		Cursor cursor = database.query("InspectItem1", null,
				"sheeluid =?", new String[]{sheeluid}, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				inspectItem = new InspectItem();
				inspectItem.setId(cursor.getInt(cursor.getColumnIndex("id")));
				inspectItem.setItemId(cursor.getInt(cursor.getColumnIndex("itemId")));
				inspectItem.setItemIndex(cursor.getInt(cursor
						.getColumnIndex("itemIndex")));
				inspectItem.setItemType(cursor.getShort(cursor
						.getColumnIndex("itemType")));
				inspectItem.setItemTitle(cursor.getString(cursor
						.getColumnIndex("itemTitle")));
				inspectItem.setItemDetail(cursor.getString(cursor
						.getColumnIndex("itemDetail")));
				inspectItem.setShowImg(cursor.getShort(cursor
						.getColumnIndex("showImg")));
				inspectItem.setShowSel(cursor.getShort(cursor
						.getColumnIndex("showSel")));
				inspectItem.setShowRemark(cursor.getShort(cursor
						.getColumnIndex("showRemark")));
				inspectItem.setSelectItem(cursor.getString(cursor
						.getColumnIndex("selectItem")));

				inspectItem.setIsOk(cursor.getShort(cursor
						.getColumnIndex("isOk")));
				inspectItem.setPath(cursor.getString(cursor
						.getColumnIndex("path")));
				inspectItem.setSelectItem1(cursor.getString(cursor
						.getColumnIndex("selectItem1")));
				inspectItem.setRemark(cursor.getString(cursor
						.getColumnIndex("remark")));
				inspectItem.setSheeluid(cursor.getString(cursor
						.getColumnIndex("sheeluid")));
				inspectItem.setLat(cursor.getDouble(cursor.getColumnIndex("lat")));
				inspectItem.setLng(cursor.getDouble(cursor.getColumnIndex("lng")));
				inspectItem.setAlt(cursor.getDouble(cursor.getColumnIndex("alt")));
				inspectItem.setStatus(cursor.getShort(cursor
						.getColumnIndex("status")));
				inspectItem.setIsUpload(cursor.getShort(cursor
						.getColumnIndex("isUpload")));
				inspectItem.setCapTime(parseTime(cursor.getString(cursor
						.getColumnIndex("capTime"))));
				lstInspectItems.add(inspectItem);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lstInspectItems;
	}

	/**
	 * 查询未上传的开关锁日志
	 */
	public List<LogInfo> getPendingOperateLogs() {
		// state "0" selects logs not yet marked by markOperateLogUploaded, which writes state "1";
		// newest operTime text first.
		List<LogInfo> lstlog = new ArrayList<LogInfo>();
		Cursor cursor = database.query("OperateLog", null,
				"state = ? ", new String[] { String.valueOf(0) }, null, null, "operTime desc",
				null);
		if (cursor.moveToFirst()) {
			do {
				LogInfo log = new LogInfo();
				log.setLockId(cursor.getString(cursor
						.getColumnIndex("lockId")));
				log.setLockNo(cursor.getString(cursor
						.getColumnIndex("lockNo")));
				log.setOperatorNo(cursor.getString(cursor
						.getColumnIndex("operatorNo")));
				log.setOperTime(parseTime(cursor.getString(cursor
						.getColumnIndex("operTime"))));
				log.setOperType(cursor.getShort(cursor
						.getColumnIndex("operType")));
				log.setReason(cursor.getString(cursor
						.getColumnIndex("reason")));
				log.setState(cursor.getShort(cursor
						.getColumnIndex("state")));
				log.setOperatorId(cursor.getInt(cursor
						.getColumnIndex("operatorId")));
				log.setOpenType(cursor.getInt(cursor
						.getColumnIndex("openType")));
				log.setKeyId(cursor.getString(cursor
						.getColumnIndex("keyId")));
				log.setLng(cursor.getDouble(cursor.getColumnIndex("lng")));
				log.setLat(cursor.getDouble(cursor.getColumnIndex("lat")));
				log.setAlt(cursor.getDouble(cursor.getColumnIndex("alt")));
				log.setUploadTime(parseTime(cursor.getString(cursor
						.getColumnIndex("uploadTime"))));
				lstlog.add(log);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lstlog;
	}

	/**
	 * 保存UserPic到数据库
	 */
	public int saveUserPic(AddTaskPicData addTaskPicData) {
		// Clears before inserting. When pid equals the fixed literal, only rows with that same pid
		// are removed; for any other pid the whole UserPic table is emptied, including rows with
		// the literal pid. Returns the new row id from insert, which is -1 when the insert fails,
		// or 0 for a null argument.
		if (addTaskPicData != null) {
			if (StringUtils2.isStringEqual(addTaskPicData.getPid(), "LZ250")) {
				clearUserPicLZ();
			} else {
				clearUserPic();
			}
			ContentValues values = new ContentValues();
			values.put("pic_name", addTaskPicData.getPic_name());
			values.put("phone", addTaskPicData.getPhone());
			values.put("pid", addTaskPicData.getPid());
			values.put("img_path", addTaskPicData.getImg_path());
			values.put("img", addTaskPicData.getImg());
			return (int) database.insert("UserPic", null, values);
		}
		return 0;
	}

	/**
	 * 删除LoginUser缓存
	 */
	public boolean deleteLoginUserCache(String phone, String url) {
		// Keeps one cache entry per phone and url pair; saveLoginUserCache calls this before
		// inserting so a re-save replaces the earlier entry. Returns false only if delete throws.
		try {
			database.delete("LoginUserCache", "phone=? and url=?",
					new String[]{phone, url});
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 查询巡检项目
	 */
	public List<InspectItem> getInspectItems() {
		// Reads the template table InspectItem sorted by itemIndex and fills only the template
		// columns; result fields such as isOk, path, location and capTime keep the entity
		// defaults.
		InspectItem inspectItem = null;
		List<InspectItem> lstInspectItems = new ArrayList<InspectItem>();
		Cursor cursor = database.query("InspectItem", null,
				null, null, null, null, "itemIndex");
		if (cursor.moveToFirst()) {
			do {
				inspectItem = new InspectItem();
				inspectItem.setId(cursor.getInt(cursor.getColumnIndex("id")));
				inspectItem.setItemId(cursor.getInt(cursor.getColumnIndex("itemId")));
				inspectItem.setItemIndex(cursor.getInt(cursor
						.getColumnIndex("itemIndex")));
				inspectItem.setItemType(cursor.getShort(cursor
						.getColumnIndex("itemType")));
				inspectItem.setItemTitle(cursor.getString(cursor
						.getColumnIndex("itemTitle")));
				inspectItem.setItemDetail(cursor.getString(cursor
						.getColumnIndex("itemDetail")));
				inspectItem.setShowImg(cursor.getShort(cursor
						.getColumnIndex("showImg")));
				inspectItem.setShowSel(cursor.getShort(cursor
						.getColumnIndex("showSel")));
				inspectItem.setShowRemark(cursor.getShort(cursor
						.getColumnIndex("showRemark")));
				inspectItem.setSelectItem(cursor.getString(cursor
						.getColumnIndex("selectItem")));
				lstInspectItems.add(inspectItem);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lstInspectItems;
	}

	/******************************************************
	 * Station表操作
	 *******************************************************/

	/**
	 * 查询Station列表
	 */
	public List<Station> getStations() {
		// All stations, unfiltered and in table order; getStationsByCompany is the filtered,
		// name-sorted variant with the same column mapping.
		Station station = null;
		List<Station> lstStations = new ArrayList<Station>();
		Cursor cursor = database.query("Station",
				null, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				station = new Station();
				station.setState(cursor.getShort(cursor
						.getColumnIndex("state")));
				station.setStationName(cursor.getString(cursor
						.getColumnIndex("stationName")));
				station.setStationNo(cursor.getString(cursor
						.getColumnIndex("stationNo")));
				station.setLat(cursor.getDouble(cursor
						.getColumnIndex("lat")));
				station.setLng(cursor.getDouble(cursor
						.getColumnIndex("lng")));
				station.setAlt(cursor.getDouble(cursor
						.getColumnIndex("alt")));
				station.setCompanyNo(cursor.getString(cursor
						.getColumnIndex("companyNo")));
				station.setStationAb(cursor.getString(cursor
						.getColumnIndex("stationAb")));
				station.setSno(cursor.getString(cursor
						.getColumnIndex("sno")));
				lstStations.add(station);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lstStations;
	}

	/*
	 * 保存VerInfo到数据库
	 */
	public void saveVerInfo(VerInfo verInfo) {
		// A null argument does nothing. Otherwise VerInfo is kept to one row: the old row is
		// cleared and the new one inserted, which getVerInfo and getAppVer then read.
		if (verInfo != null) {
			// Sets the static UpdateChecker.appVerFlag as a side effect: an appVer of 23 or more
			// gives 1, anything lower, including 0, gives 0. The flag is set before the table is
			// rewritten.
			if (verInfo.appVer >= 23) {
				UpdateChecker.appVerFlag = 1;
			} else {
				UpdateChecker.appVerFlag = 0;
			}

			clearVerInfo();
			ContentValues values = new ContentValues();
			values.put("verType", verInfo.getVerType());
			values.put("nowVer", verInfo.getNowVer());
			values.put("minVer", verInfo.getMinVer());
			values.put("maxVer", verInfo.getMaxVer());
			values.put("appVer", verInfo.getAppVer());
			values.put("appMinVer", verInfo.getAppMinVer());
			values.put("updateUrl", verInfo.getUpdateUrl());
			values.put("verDetail", verInfo.getVerDetail());
			database.insert("VerInfo", null, values);
		}
	}

	/**
	 * 删除运维锁板号
	 */
	public boolean deleteNewNKey(String lockId) {
		// Deletes every NewNKey row for the lock, not only the newest one getNewNKey returns.
		// Returns false only if delete throws.
		try {
			database.delete("NewNKey", "lockId=?", new String[]{lockId});
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	/******************************************************
	 * Company表操作
	 *******************************************************/

	/**
	 * 查询公司列表
	 */
	public List<Company> getCompanies() {
		// All companies in table order, with no filter; getCompany fetches one by its number.
		Company company = null;
		List<Company> lstCompanies = new ArrayList<Company>();
		Cursor cursor = database.query("Company", null,
				null, null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				company = new Company();
				company.setAddress(cursor.getString(cursor
						.getColumnIndex("address")));
				company.setType(cursor.getShort(cursor
						.getColumnIndex("type")));
				company.setCompanyno(cursor.getString(cursor
						.getColumnIndex("companyno")));
				company.setProvinceno(cursor.getString(cursor
						.getColumnIndex("provinceno")));
				company.setCityno(cursor.getString(cursor
						.getColumnIndex("cityno")));
				company.setCountyno(cursor.getString(cursor
						.getColumnIndex("countyno")));
				company.setContacts(cursor.getString(cursor
						.getColumnIndex("contacts")));
				company.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
				company.setCompanyname(cursor.getString(cursor
						.getColumnIndex("companyname")));
				company.setCompanyshortname(cursor.getString(cursor
						.getColumnIndex("companyshortname")));
				lstCompanies.add(company);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lstCompanies;
	}

	/**
	 * 保存WorkSheel到数据库
	 */
	public void saveWorkSheel(WorkSheel workSheel) {
		// Tries updateWorkSheel first. A null argument makes that call throw inside its own try
		// and return false, after which the null check below skips the insert. Only the insert
		// path stores images and workers, so re-saving an existing uid leaves its ImgFile and
		// EntryWorker rows as they were.
		if(updateWorkSheel(workSheel)){
			return;
		}
		if (workSheel != null) {
			List<ImgFile> imgs = workSheel.getImgFiles();
			if (imgs != null) {
				for (ImgFile img : imgs) {
					// Goes through the static instance rather than this, so the singleton must
					// still be set. Images go to the ImgFile table that getImgFiles reads back for
					// getWorkSheel.
					instance.insertImgFile(img);
				}
			}
			List<EntryWorker> workers = workSheel.getWorkers();
			if(workers != null){
				for (EntryWorker worker : workers) {
					// Workers land in EntryWorker keyed by their own sheeluid; getEntryWorkers
					// later collects them by the order's uid.
					instance.saveEntryWorker(worker);
				}
			}

			ContentValues values = new ContentValues();
			fillWorkSheelValues(workSheel, values);
			// uid is added only here, because fillWorkSheelValues leaves it out for the update
			// path, which uses uid as the key.
			values.put("uid", workSheel.getUid());
			database.insert("WorkSheel", null, values);
		}
	}

	/**
	 * 删除已上传的密码键盘
	 */
	public boolean clearKeyboardPwdUploaded() {
		// Removes rows whose upFlag is "1", the value updateKeyboardPwdUp may write once a
		// password has been uploaded; always returns true.
		database.delete("KeyboardPwd", "upFlag =?", new String[]{"1"});
		return true;
	}

	/******************************************************
	 * Keys表操作
	 *******************************************************/
	/**
	 * 查询钥匙信息
	 */
	public List<Keys> getKeys() {
		// All keys in table order; getKeysByKeyId fetches one by keyId.
		Keys keys = null;
		List<Keys> lstKeys = new ArrayList<Keys>();
		Cursor cursor = database.query("Keys", null, null, null, null, null,
				null);
		if (cursor.moveToFirst()) {
			do {
				keys = new Keys();
				keys.setId(cursor.getInt(cursor.getColumnIndex("id")));
				keys.setCompanyNo(cursor.getString(cursor.getColumnIndex("companyNo")));
				keys.setKeyNo(cursor.getString(cursor
						.getColumnIndex("keyNo")));
				keys.setKeyName(cursor.getString(cursor
						.getColumnIndex("keyName")));
				keys.setKeyId(cursor.getString(cursor
						.getColumnIndex("keyId")));
				lstKeys.add(keys);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lstKeys;
	}

	/** 按站点号查询设备
	 */
	public List<Device> getDevicesByStation(String stationNo) {
		// Every device of one station, mapped by the shared readDevice helper that getDevice,
		// getDeviceById and getDevices also use.
		Device device = null;
		List<Device> lstDevices = new ArrayList<Device>();

		Cursor cursor = database.query("Device", null,
				"stationNo = ?", new String[]{stationNo}, null,null,null);

		if (cursor.moveToFirst()) {
			do {
				device = new Device();
				readDevice(cursor, device);
				lstDevices.add(device);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lstDevices;
	}

	/**
	 * 保存WorkSheelTemp到数据库
	 */
	public void saveWorkSheelTemp(WorkSheelTemp workSheelTemp) {

		// Plain insert with no update first, so saving the same uid twice leaves two rows and
		// getWorkSheelTemp reads whichever SQLite returns first. updateWorkSheelTemp changes
		// hintShow on every row with the uid.
		if (workSheelTemp != null) {

			ContentValues values = new ContentValues();
			values.put("uid", workSheelTemp.getUid());
			values.put("hintFlag", workSheelTemp.getHintFlag());
			values.put("hintShow", workSheelTemp.getHintShow());
			database.insert("WorkSheelTemp", null, values);
		}
	}

	/*****************************************************
	 * OperDist表操作
	 *******************************************************/

	public void clearOperDist() {
		// Removes all OperDist rows; clearAll calls this during a full reset.
		database.delete("OperDist", null, null);
	}

	/**
	 * 查询KeyDists
	 */
	public List<KeyDist> getKeyDists() {
		// All key distribution rows in table order.
		KeyDist keyDist = null;
		List<KeyDist> lstKeyDists = new ArrayList<KeyDist>();
		Cursor cursor = database.query("KeyDist", null,
				null, null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				keyDist = new KeyDist();
				keyDist.setId(cursor.getInt(cursor.getColumnIndex("id")));
				keyDist.setAuthOperNo(cursor.getString(cursor
						.getColumnIndex("authOperNo")));
				keyDist.setKeyNo(cursor.getString(cursor
						.getColumnIndex("keyNo")));
				keyDist.setCompanyNo(cursor.getString(cursor
						.getColumnIndex("companyNo")));
				keyDist.setTreeNo(cursor.getString(cursor
						.getColumnIndex("treeNo")));
				lstKeyDists.add(keyDist);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lstKeyDists;
	}

	/**
	 * Each row goes through readOperator, the same mapper used by getOperatorByPhone and
	 * getOperatorByNo; the operator's funcList is not loaded here.
	 */
	public List<Operator> getOperators() {
		Operator operator = null;
		List<Operator> lstOperators = new ArrayList<Operator>();
		Cursor cursor = database.query("Operator", null,
				null, null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				operator = new Operator();
				readOperator(operator, cursor);
				lstOperators.add(operator);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lstOperators;
	}

	/******************************************************
	 * WorkType表操作
	 *******************************************************/

	public void saveWorkType(WorkType workType) {
		// Insert only, with no update first. SQLiteDatabase.insert reports failure by returning -1
		// rather than throwing, so the catch only handles other exceptions.
		if (workType != null) {
			ContentValues values = new ContentValues();
			values.put("type", workType.getType());
			values.put("planType", workType.getPlanType());
			values.put("typeName", workType.getTypeName());
			try {
				database.insert("WorkType", null, values);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 删除开关锁失败日志
	 */
	public boolean clearOperFailLog() {
		// Removes every OperFailLog row; always returns true.
		database.delete("OperFailLog", null, null);
		return true;
	}

	/** 按keyNo查询KeyDist列表
	 */
	public List<KeyDist> getKeyDistsByKeyNo(String keyNo) {
		// Distributions for one keyNo, in table order.
		KeyDist keyDist = null;
		List<KeyDist> lstKeyDists = new ArrayList<KeyDist>();
		Cursor cursor = database.query("KeyDist", null,
				"keyNo = ?", new String[]{keyNo}, null, null,null);
		if (cursor.moveToFirst()) {
			do {
				keyDist = new KeyDist();
				keyDist.setId(cursor.getInt(cursor.getColumnIndex("id")));
				keyDist.setAuthOperNo(cursor.getString(cursor
						.getColumnIndex("authOperNo")));
				keyDist.setKeyNo(cursor.getString(cursor
						.getColumnIndex("keyNo")));
				keyDist.setCompanyNo(cursor.getString(cursor
						.getColumnIndex("companyNo")));
				keyDist.setTreeNo(cursor.getString(cursor
						.getColumnIndex("treeNo")));
				lstKeyDists.add(keyDist);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lstKeyDists;
	}

	/** 按公司号查询站点
	 */
	public List<Station> getStationsByCompany(String companyNo) {
		// Stations of one company sorted by stationName ascending, in the text order SQLite's
		// default collation gives.
		Station station = null;
		List<Station> lstStations = new ArrayList<Station>();
		Cursor cursor = database.query("Station", null,
				"companyNo = ?", new String[]{companyNo}, null,null,"stationName ASC");
		if (cursor.moveToFirst()) {
			do {
				station = new Station();
				station.setState(cursor.getShort(cursor
						.getColumnIndex("state")));
				station.setStationName(cursor.getString(cursor
						.getColumnIndex("stationName")));
				station.setStationNo(cursor.getString(cursor
						.getColumnIndex("stationNo")));
				station.setLat(cursor.getDouble(cursor
						.getColumnIndex("lat")));
				station.setLng(cursor.getDouble(cursor
						.getColumnIndex("lng")));
				station.setAlt(cursor.getDouble(cursor
						.getColumnIndex("alt")));
				station.setCompanyNo(cursor.getString(cursor
						.getColumnIndex("companyNo")));
				station.setStationAb(cursor.getString(cursor
						.getColumnIndex("stationAb")));
				station.setSno(cursor.getString(cursor
						.getColumnIndex("sno")));
				lstStations.add(station);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lstStations;
	}

	/**
	 * 保存KeyboardPwd到数据库
	 */
	public void saveKeyboardPwdIfNew(KeyboardPwd keyboardPwd) {
		// An existing id only gets lockId, keyNum and pwd refreshed, so its downFlag, downTime and
		// upFlag survive the re-save; only an id with no row inserts the full object, flags
		// included.
		if(!updateKeyboardPwdBasic(keyboardPwd)){
			insertKeyboardPwd(keyboardPwd);
		}
	}

	/**
	 * 删除所有功能权限
	 */
	public boolean clearUnusedOperFuncAuth() {
		// Deletes every OperFuncAuth row; returns false only if delete throws.
		try {
			database.delete("OperFuncAuth",null,null);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 查询未同步的钥匙同步日志
	 */
	public List<KeySynLog2> getUnsyncedKeySynLogs() {
		// state "0" rows only. updateKeySynLog and saveKeySynLog write whatever state the object
		// carries, so a log leaves this list when it is saved again with a different state.
		KeySynLog2 log = null;
		List<KeySynLog2> logs = new ArrayList<>();
		Cursor cursor = database.query("KeySynLog", null, "state=?", new String[]{"0"}, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				log = new KeySynLog2();
				log.setId(cursor.getInt(cursor.getColumnIndex("id")));
				log.setCompanyNo(cursor.getString(cursor
						.getColumnIndex("companyNo")));
				log.setOperatorNo(cursor.getString(cursor
						.getColumnIndex("operatorNo")));
				log.setKeyNo(cursor
						.getString(cursor.getColumnIndex("keyNo")));
				log.setKeyId(cursor
						.getString(cursor.getColumnIndex("keyId")));
				log.setBeforeTime(StringUtils2.parseTimestamp(cursor
						.getString(cursor.getColumnIndex("beforeTime"))));
				log.setAfterTime(StringUtils2.parseTimestamp(cursor
						.getString(cursor.getColumnIndex("afterTime"))));
				log.setKeyModal(cursor.getString(cursor
						.getColumnIndex("keyModal")));
				log.setKeyVer(cursor.getString(cursor
						.getColumnIndex("keyVer")));
				log.setState(cursor.getShort(cursor.getColumnIndex("state")));
				logs.add(log);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return logs;
	}

	/**
	 * 保存KeyboardPwds到数据库
	 */
	public void saveKeyboardPwds(List<KeyboardPwd> lstKbPwds) {
		// Upserts each item in list order through saveKeyboardPwdIfNew; a null list throws
		// NullPointerException from the loop.
		for (KeyboardPwd pwd : lstKbPwds) {
			saveKeyboardPwdIfNew(pwd);
		}
	}

	/**
	 * 删除所有操作员功能权限
	 */
	public boolean clearUnusedOperFuncAuth1() {
		// Deletes every OperFuncAuth1 row; clearOperator also calls this so operators and their
		// rights go together.
		try {
			database.delete("OperFuncAuth1", null, null);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 获取LoginUser
	 */
	public LoginUser getLoginUser() {
		// Maps the first row only. saveLoginUser and insertLoginUser empty the table before
		// inserting, so when only they write it there is at most one row.
		LoginUser loginUser = null;
		Cursor cursor = database.query("LoginUser", null,
				null, null, null, null, null);
		if (cursor.moveToFirst()) {
			loginUser = new LoginUser();
			loginUser.setPhone(cursor.getString(cursor
					.getColumnIndex("phone")));
			loginUser.setTime(StringUtils2.parseTimestamp(cursor
					.getString(cursor.getColumnIndex("time"))));
			loginUser.setPas(cursor.getString(cursor.getColumnIndex("pas")));
			loginUser.setOperatorName(cursor.getString(cursor
					.getColumnIndex("operatorName")));
			loginUser.setCompanyNo(cursor.getString(cursor
					.getColumnIndex("companyNo")));
			loginUser.setOperatorId(cursor.getInt(cursor
					.getColumnIndex("operatorId")));
			loginUser.setOperatorNo(cursor.getString(cursor
					.getColumnIndex("operatorNo")));
			loginUser.setType(cursor.getInt(cursor.getColumnIndex("type")));
			loginUser.setPubKey(cursor.getString(cursor
					.getColumnIndex("pubkey")));
			cursor.close();
			return loginUser;
		}
		cursor.close();
		return null;
	}

	/**
	 * 查询厂家型号表
	 */
	public DeviceType getDeviceTypeByType(int type) {
		// The int is bound as text through "" + type; the first matching row is mapped by
		// readDeviceType, or null when none matches.
		DeviceType deviceType = null;
		Cursor cursor = database.query("DeviceType", null,
				"type =? ", new String[]{"" + type}, null, null,
				"type");
		if (cursor.moveToFirst()) {
			deviceType = new DeviceType();
			readDeviceType(cursor, deviceType);
		}

		cursor.close();
		return deviceType;
	}

	/**
	 * 保存LoginUser到数据库
	 */
	public void saveLoginUser(LoginUser loginUser) {
		// If a row with this phone exists, only its time column is refreshed to the current
		// adjusted time and nothing else is written, so changed names, rights or keys on the
		// argument are ignored on that path. Otherwise the table is emptied and the full user
		// inserted, keeping one logged-in user. A null argument makes updateLoginUserTime fail
		// inside its try, and the null check then skips the insert.
		if(updateLoginUserTime(loginUser)){
			return;
		}
		if (loginUser != null) {
			clearLoginUser();
			ContentValues values = new ContentValues();
			values.put("phone", loginUser.getPhone());
			values.put("time", StringUtils2.formatDateTime(loginUser.getTime()));
			values.put("operatorName", loginUser.getOperatorName());
			values.put("companyNo", loginUser.getCompanyNo());
			values.put("operatorId", loginUser.getOperatorId());
			values.put("operatorNo", loginUser.getOperatorNo());
			values.put("pas", loginUser.getPas());
			values.put("type", loginUser.getType());
			values.put("pubkey", loginUser.getPubKey());
			database.insert("LoginUser", null, values);
		}
	}

	// 删除开关锁日志
	public boolean clearOperateLog() {
		// Removes every OperateLog row, uploaded or not; always returns true.
		database.delete("OperateLog", null, null);
		return true;
	}

	/**
	 * 查询LoginUser缓存
	 */
	public List<LoginUser> getLoginUserCaches() {
		// Unlike LoginUser, this table keeps one row per phone and url pair, and the url column is
		// read here as well.
		LoginUser loginUser = null;
		List<LoginUser> lst = new ArrayList<LoginUser>();
		Cursor cursor = database.query("LoginUserCache", null,
				null, null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				loginUser = new LoginUser();
				loginUser.setPhone(cursor.getString(cursor
						.getColumnIndex("phone")));
				loginUser.setTime(StringUtils2.parseTimestamp(cursor
						.getString(cursor.getColumnIndex("time"))));
				loginUser.setPas(cursor.getString(cursor.getColumnIndex("pas")));
				loginUser.setOperatorName(cursor.getString(cursor
						.getColumnIndex("operatorName")));
				loginUser.setCompanyNo(cursor.getString(cursor
						.getColumnIndex("companyNo")));
				loginUser.setOperatorId(cursor.getInt(cursor
						.getColumnIndex("operatorId")));
				loginUser.setOperatorNo(cursor.getString(cursor
						.getColumnIndex("operatorNo")));
				loginUser.setType(cursor.getInt(cursor.getColumnIndex("type")));
				loginUser.setPubKey(cursor.getString(cursor
						.getColumnIndex("pubkey")));
				loginUser.setUrl(cursor.getString(cursor.getColumnIndex("url")));
				lst.add(loginUser);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return lst;
	}

	/**
	 * 查询厂家型号表
	 */
	public DeviceType getDeviceTypeByModal(String modal) {
		// Matched on the modal text and mapped by readDeviceType; getUpgradeDeviceType passes the
		// wired device's serialNumber here.
		DeviceType deviceType = null;
		Cursor cursor = database.query("DeviceType", null,
				"modal =? ", new String[]{modal}, null, null,
				"modal");
		if (cursor.moveToFirst()) {
			deviceType = new DeviceType();
			readDeviceType(cursor, deviceType);
		}

		cursor.close();
		return deviceType;
	}

	public void saveTaskNotification(TaskNotification taskNotification) {
		// Counts are updated in place when a row for this operatorNo exists; otherwise the table
		// is emptied and the new counts inserted, so it holds one operator's counts at a time. A
		// null argument fails inside updateTaskNotification and then skips the insert.
		if(updateTaskNotification(taskNotification)){
			return;
		}
		if (taskNotification != null) {
			clearTaskNotification();
			ContentValues values = new ContentValues();
			values.put("operatorNo", taskNotification.getOperatorNo());
			values.put("pendingSize", taskNotification.getPendingSize());
			values.put("approvedSize", taskNotification.getApprovedSize());
			values.put("rejectedSize", taskNotification.getRejectedSize());
			values.put("auditSize", taskNotification.getAuditSize());
			database.insert("TaskNotification", null, values);
		}
	}

	/**
	 * 删除Operator列表
	 */
	public void clearOperator() {
		// Also clears OperFuncAuth1, the per-operator rights that saveOperator inserts alongside
		// each operator.
		database.delete("Operator", null, null);
		clearUnusedOperFuncAuth1();
	}

	/** 按lockId查询运维锁板号
	 */
	public NewNKey getNewNKey(String lockId) {
		// A null lockId returns null without querying. With several rows for one lock, the DESC
		// order on the time text puts the latest formatted time first and that row is returned.
		if (lockId == null) {
			return null;
		}
		NewNKey nKey = null;
		Cursor cursor = database.query("NewNKey", null,
				"lockId = ?", new String[]{lockId}, null,null,"time DESC");
		if (cursor.moveToFirst()) {
			nKey = new NewNKey();
			nKey.setLockId(cursor.getString(cursor.getColumnIndex("lockId")));
			nKey.setNewNKey(cursor.getString(cursor
					.getColumnIndex("newNKey")));
			nKey.setTime(parseTime(cursor.getString(cursor
					.getColumnIndex("time"))));
			cursor.close();
			return nKey;
		}
		cursor.close();
		return null;
	}

	/** 按lockId查询未下载的密码键盘
	 */
	public List<KeyboardPwd> getPendingKeyboardPwds(String lockId) {
		// downFlag=0 is written straight into the clause while lockId is bound; results come
		// sorted by id so passwords are handed out in insertion-id order.
		KeyboardPwd keyboardPwd = null;
		List<KeyboardPwd> lstKeyboardPwds = new ArrayList<KeyboardPwd>();
		Cursor cursor = database.query("KeyboardPwd", null,
				"lockId =? and downFlag=0", new String[]{lockId},null,null,"id");
		if (cursor.moveToFirst()) {
			do {
				keyboardPwd = new KeyboardPwd();
				readKeyboardPwd(keyboardPwd,cursor);
				lstKeyboardPwds.add(keyboardPwd);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lstKeyboardPwds;
	}

	/**
	 * 清除所有数据
	 */
	public void clearAll() {
		// Wipes most tables one after another without a transaction, so an exception part-way
		// leaves the earlier tables already empty. OperFuncAuth1 is cleared twice (directly and
		// through clearOperator) and ImgFile twice (through clearWorkSheel and directly). Tables
		// such as Token, TimeInfo, Keys, KeyDist, OperatorKey, LoginUserCache, UserPic and
		// ImgFile1 are left as they are; clearAllAndCancelTimers adds UserPic and the two
		// notification tables.
		clearLockAuth();
		clearAuthLockNKey();
		clearShellLockNKey();
		clearCompany();
		clearStation();
		clearDevice();
		clearLoginUser();
		clearUnusedOperFuncAuth();
		clearUnusedOperFuncAuth1();
		clearWorkSheel();
		clearOperator();
		clearOperateLog();
		clearImgFile();
		clearOperDist();
		clearWorkType();
		clearHoliday();
		clearOperFailLog();
		clearKeySynLog();
		clearInspectItem();
		clearInspectItem1();
		clearPhotoData();
		clearVerInfo();
		clearCarrier();
		clearTroubleItem();
		clearTroubleItem1();
		clearKeyboardPwd();
		clearWorkSheelTemp();
		clearConfig();
	}

	/**
	 * 删除operatorKey
	 */
	public void clearOperatorKey() {
		// Removes every OperatorKey row; not part of clearAll.
		database.delete("OperatorKey", null, null);
	}

	/** 查询运维锁板号列表
	 */
	public List<NewNKey> getNewNKeys() {
		// Every NewNKey row, latest time text first.
		NewNKey nKey = null;
		List<NewNKey> lstNKeys = new ArrayList<NewNKey>();
		Cursor cursor = database.query("NewNKey", null,
				null, null, null,null,"time DESC");
		if (cursor.moveToFirst()) {
			do {
				nKey = new NewNKey();
				nKey.setLockId(cursor.getString(cursor.getColumnIndex("lockId")));
				nKey.setNewNKey(cursor.getString(cursor
						.getColumnIndex("newNKey")));
				nKey.setTime(parseTime(cursor.getString(cursor
						.getColumnIndex("time"))));
				lstNKeys.add(nKey);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lstNKeys;
	}

	/** 查询已下载未上传的密码键盘
	 */
	public List<KeyboardPwd> getUnuploadedKeyboardPwds() {
		// Selects rows already downloaded (downFlag 1) but not yet uploaded (upFlag 0), the state
		// updateKeyboardPwdDown leaves when it writes a downFlag of 1, since it always resets
		// upFlag to 0.
		KeyboardPwd keyboardPwd = null;
		List<KeyboardPwd> lstKeyboardPwds = new ArrayList<KeyboardPwd>();
		Cursor cursor = database.query("KeyboardPwd", null,
				"upFlag =? and downFlag = ?", new String[]{"0", "1"},null,null,"id");
		if (cursor.moveToFirst()) {
			do {
				keyboardPwd = new KeyboardPwd();
				readKeyboardPwd(keyboardPwd,cursor);
				lstKeyboardPwds.add(keyboardPwd);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lstKeyboardPwds;
	}

	/**
	 * 更新AuthNotification
	 */
	public boolean updateAuthNotification(AuthNotification authNotification) {
		try {
			StringUtils2.formatDateTime(new Date(StringUtils2.getAdjustedTimeMillis()));
			ContentValues values = new ContentValues();

			// The key is operatorNo, deviceNo and the formatted start and end times, so a
			// notification whose window changed never matches and saveAuthNotification inserts a
			// new row for it instead.
			values.put("operatorNo", authNotification.getOperatorNo());
			values.put("deviceNo", authNotification.getDeviceNo());
			// notifyTIme is only overwritten when the object has one, so a null keeps the stored
			// value; type is never changed by this path.
			if(authNotification.getNotifyTIme() != null){
				values.put("notifyTIme", formatTime(authNotification.getNotifyTIme()));
			}
			values.put("startTime", formatTime(authNotification.getStartTime()));
			values.put("endTime", formatTime(authNotification.getEndTime()));
			int n = database.update("AuthNotification", values, "operatorNo=? and deviceNo=? and startTime=? and endTime=?",
					new String[]{authNotification.getOperatorNo(), authNotification.getDeviceNo(),
							formatTime(authNotification.getStartTime()), formatTime(authNotification.getEndTime())});
			// Returns whether a row matched; any exception, such as a null argument or a null
			// bound value, ends in false.
			return n != 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 按路径删除图片数据
	 */
	public boolean deletePhotoData(String path) {
		// Deletes every PhotoData row with that path; always returns true.
		database.delete("PhotoData", "path=?", new String[]{path});
		return true;
	}

	/** 按treeNo查询
	 */
	public OperDist getOperDistByTreeNo(String treeNo) {
		// First OperDist row with this treeNo, or null; a null treeNo is bound as is.
		OperDist operDist = null;
		Cursor cursor = database.query("OperDist", null,
				"treeNo=?", new String[]{treeNo}, null, null, null);
		if (cursor.moveToFirst()) {
			operDist = new OperDist();
			operDist.setId(cursor.getInt(cursor.getColumnIndex("id")));
			operDist.setAuthOperNo(cursor.getString(cursor
					.getColumnIndex("authOperNo")));
			operDist.setOperatorNo(cursor.getString(cursor
					.getColumnIndex("operatorNo")));
			operDist.setCompanyNo(cursor.getString(cursor
					.getColumnIndex("companyNo")));
			operDist.setTreeNo(cursor.getString(cursor
					.getColumnIndex("treeNo")));

			cursor.close();
			return operDist;
		}
		cursor.close();
		return null;
	}

	/**
	 * 查询临时标记表
	 */
	public WorkSheelTemp getWorkSheelTemp(String uid) {
		// The uid argument is copied into the result instead of reading the column; the two hint
		// values are read as ints and narrowed to short. Null when no row exists.
		WorkSheelTemp workSheelTemp = null;
		Cursor cursor = database.query("WorkSheelTemp", null,
				"uid =? ", new String[]{uid}, null, null,
				"uid");
		if (cursor.moveToFirst()) {
			workSheelTemp = new WorkSheelTemp();
			workSheelTemp.setUid(uid);
			workSheelTemp.setHintFlag((short) cursor.getInt(cursor
					.getColumnIndex("hintFlag")));
			workSheelTemp.setHintShow((short) cursor.getInt(cursor
					.getColumnIndex("hintShow")));
		}

		cursor.close();
		return workSheelTemp;
	}

	/**
	 * 更新Device到数据库
	 */
	public boolean updateDevice(Device device) {
		// Keyed on deviceNo; every other device column is overwritten. A null device throws inside
		// the try and yields false, which saveDevice treats as not found.
		try {
			ContentValues values = new ContentValues();
			values.put("devicename", device.getDevicename());
			values.put("stationNo", device.getStationNo());
			values.put("deviceId", device.getDeviceId());
			values.put("companyNo", device.getCompanyNo());
			values.put("deviceType", device.getDeviceType());
			int n = database.update("Device", values, "deviceNo=?", new String[]{device.getDeviceNo()});
			return n != 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// 删除图片数据
	public boolean clearPhotoData() {
		// Returns true even when delete throws, so callers cannot tell from the result whether the
		// table was emptied.
		try {
			database.delete("PhotoData", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/** 查询OperDist列表
	 */
	public List<OperDist> getOperDists() {
		// All OperDist rows in table order.
		OperDist operDist = null;
		List<OperDist> lstOperDists = new ArrayList<OperDist>();
		Cursor cursor = database.query("OperDist", null,
				null, null, null,null,null);
		if (cursor.moveToFirst()) {
			do {
				operDist = new OperDist();
				operDist.setId(cursor.getInt(cursor.getColumnIndex("id")));
				operDist.setAuthOperNo(cursor.getString(cursor
						.getColumnIndex("authOperNo")));
				operDist.setOperatorNo(cursor.getString(cursor
						.getColumnIndex("operatorNo")));
				operDist.setCompanyNo(cursor.getString(cursor
						.getColumnIndex("companyNo")));
				operDist.setTreeNo(cursor.getString(cursor
						.getColumnIndex("treeNo")));
				lstOperDists.add(operDist);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lstOperDists;
	}

	/******************************************************
	 * AuthLockNKey表操作
	 *******************************************************/
	/**
	 * 保存LockNKey到数据库
	 */
	public void saveAuthLockNKey(LockNKey lockNKey) {
		// Plain insert with no update first; getAuthLockNKeys returns every row, so saving the
		// same lock twice gives two entries.
		if (lockNKey != null) {
			ContentValues values = new ContentValues();
			values.put("lockId", lockNKey.getLockId());
			values.put("lockNKey", lockNKey.getLockNKey());
			try {
				database.insert("AuthLockNKey", null, values);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 更新ImgFile到数据库
	 */
	public int updateImgFile(ImgFile imgFile) {

		// Updates the ImgFile1 row identified by sheeluid, filetype and fileindex, the same
		// identity saveImgFile uses for its upsert, and also rewrites id from the object. Returns
		// the changed row count, or 0 for a null argument.
		ContentValues values = new ContentValues();
		if (imgFile == null)
			return 0;
		values.put("id", imgFile.getId());
		values.put("sheeluid", imgFile.getSheeluid());
		values.put("filetype", imgFile.getFiletype());
		values.put("fileindex", imgFile.getFileindex());
		values.put("filename", imgFile.getFilename());
		values.put("lockno", imgFile.getLockno());
		values.put("remark", imgFile.getRemark());
		values.put("capTime", formatTime(imgFile.getCapTime()));
		values.put("lng", imgFile.getLng());
		values.put("lat", imgFile.getLat());
		values.put("alt", imgFile.getAlt());
		int n = database.update("ImgFile1", values,
				"sheeluid=? and filetype=? and fileindex=?", new String[]{
						imgFile.getSheeluid(),
						String.valueOf(imgFile.getFiletype()),
						String.valueOf(imgFile.getFileindex())});
		return n;

	}

	/**
	 * 按uuid删除图片数据
	 */
	public boolean deletePhotoDataByUuid(String uuid) {
		// Deletes every PhotoData row for that uuid; always returns true.
		database.delete("PhotoData", "uuid=?", new String[]{uuid});
		return true;
	}

	/**
	 * All failure logs in table order, with times parsed back from their stored text.
	 */
	public List<OperFailLog> getOperFailLogs() {
		OperFailLog operFailLog = null;
		List<OperFailLog> lstOperFailLogs = new ArrayList<OperFailLog>();
		Cursor cursor = database.query("OperFailLog", null,
				null, null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				operFailLog = new OperFailLog();
				operFailLog.setId(cursor.getInt(cursor.getColumnIndex("id")));
				operFailLog.setOperatorNo(cursor.getString(cursor
						.getColumnIndex("operatorNo")));
				operFailLog.setDeviceNo(cursor.getString(cursor
						.getColumnIndex("deviceNo")));
				operFailLog.setDeviceId(cursor.getString(cursor
						.getColumnIndex("deviceId")));
				operFailLog
						.setKeyId(cursor.getString(cursor.getColumnIndex("keyId")));
				operFailLog.setOperTime(StringUtils2.parseTimestamp(cursor.getString(cursor
						.getColumnIndex("operTime"))));
				operFailLog.setUploadTime(StringUtils2.parseTimestamp(cursor.getString(cursor
						.getColumnIndex("uploadTime"))));
				operFailLog.setOperType(cursor.getShort(cursor
						.getColumnIndex("operType")));
				operFailLog.setOperReason(cursor.getString(cursor
						.getColumnIndex("operReason")));
				operFailLog.setRemark(cursor.getString(cursor
						.getColumnIndex("remark")));
				operFailLog.setFailtype(cursor.getShort(cursor
						.getColumnIndex("failtype")));
				operFailLog.setFaildetail(cursor.getString(cursor
						.getColumnIndex("faildetail")));
				lstOperFailLogs.add(operFailLog);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lstOperFailLogs;
	}

	public void saveAuthNotification(AuthNotification authNotification) {
		// An insert happens only when updateAuthNotification found no row with the same operator,
		// device and time window. A null argument returns false from that update's catch and then
		// fails the null check here.
		if(updateAuthNotification(authNotification)){
			return;
		}
		if (authNotification != null) {
			ContentValues values = new ContentValues();
			values.put("operatorNo", authNotification.getOperatorNo());
			values.put("deviceNo", authNotification.getDeviceNo());
			values.put("notifyTIme",
					formatTime(authNotification.getNotifyTIme()));
			values.put("startTime", formatTime(authNotification.getStartTime()));
			values.put("endTime", formatTime(authNotification.getEndTime()));
			values.put("type", authNotification.getType());

			database.insert("AuthNotification", null, values);
		}
	}

	/**
	 * 更新InitOrResetNKey到数据库
	 */
	public int updateInitOrResetNKey(InitOrResetNKey initOrResetNKey) {

		// Writes lockId and type with the same values the where clause matches, so the update
		// changes no data and its count only reports whether the row exists; saveInitOrResetNKey
		// uses that to skip inserting, leaving the stored lockNKey and radom16 unchanged. Returns
		// 0 for a null argument.
		ContentValues values = new ContentValues();
		if (initOrResetNKey == null)
			return 0;
		values.put("lockId", initOrResetNKey.getLockId());
		values.put("type", initOrResetNKey.getType());
		int n = database.update("InitOrResetLockNKey", values,
				"lockId=? and type=?", new String[] {
						initOrResetNKey.getLockId(),
						String.valueOf(initOrResetNKey.getType()) });
		return n;
	}

	/**
	 * 删除开关锁板号
	 */
	public void clearShellLockNKey() {
		// Removes every ShellLockNKey row.
		database.delete("ShellLockNKey", null, null);
	}

	/** 按funcType查询角色
	 */
	public List<OperFuncAuth> getOperFuncAuths(int funcType) {
		// Reads OperFuncAuth, the table saveOperFuncAuth fills; getOperFuncAuth1 reads the
		// per-operator OperFuncAuth1 table instead.
		OperFuncAuth operFuncAuth = null;
		List<OperFuncAuth> lstOperFuncAuths = new ArrayList<OperFuncAuth>();
		Cursor cursor = database.query("OperFuncAuth", null,
				"funcType = ?", new String[]{String.valueOf(funcType)}, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				operFuncAuth = new OperFuncAuth();
				operFuncAuth.setOperatorNo(cursor.getString(cursor.getColumnIndex("operatorNo")));
				operFuncAuth.setId(cursor.getInt(cursor.getColumnIndex("id")));
				operFuncAuth.setFuncType(cursor.getInt(cursor.getColumnIndex("funcType")));
				operFuncAuth.setFuncLevel(cursor.getInt(cursor.getColumnIndex("funcLevel")));
				operFuncAuth.setFuncValue(cursor.getString(cursor.getColumnIndex("funcValue")));
				lstOperFuncAuths.add(operFuncAuth);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lstOperFuncAuths;
	}

	///////////////////////////////////////////////////////////////////////////
	// BleKey
	///////////////////////////////////////////////////////////////////////////
	/**
	 * 保存BleKey到数据库
	 */
	public void saveBleKey(BleKey bleKey) {
		// Plain insert with no key check; getBleKey returns the first row for a keyMac.
		if (bleKey != null) {
			ContentValues values = new ContentValues();
			values.put("keyMac", bleKey.getKeyMac());
			values.put("keyName", bleKey.getKeyName());
			values.put("keyId", bleKey.getKeyId());
			database.insert("BleKey", null, values);
		}
	}

	/**
	 * 更新inspectItem到数据库
	 */
	public int updateInspectItem(InspectItem inspectItem) {

		// Rewrites every column of the InspectItem1 row identified by sheeluid, itemDetail and
		// itemId, and returns the changed count or 0 for null. getInspectItem, by contrast, finds
		// rows by sheeluid and itemId only.
		ContentValues values = new ContentValues();
		if (inspectItem == null)
			return 0;
		values.put("id", inspectItem.getId());
		values.put("itemId", inspectItem.getItemId());
		values.put("itemIndex", inspectItem.getItemIndex());
		values.put("itemType", inspectItem.getItemType());
		values.put("itemTitle", inspectItem.getItemTitle());
		values.put("itemDetail", inspectItem.getItemDetail());
		values.put("showImg", inspectItem.getShowImg());
		values.put("showSel", inspectItem.getShowSel());

		values.put("showRemark", inspectItem.getShowRemark());
		values.put("selectItem", inspectItem.getSelectItem());

		values.put("isOk", inspectItem.getIsOk());
		values.put("path", inspectItem.getPath());
		values.put("selectItem1", inspectItem.getSelectItem1());
		values.put("remark", inspectItem.getRemark());
		values.put("sheeluid", inspectItem.getSheeluid());

		values.put("lat", inspectItem.getLat());
		values.put("lng", inspectItem.getLng());
		values.put("alt", inspectItem.getAlt());
		values.put("status", inspectItem.getStatus());
		values.put("isUpload", inspectItem.getIsUpload());
		values.put("capTime", formatTime(inspectItem.getCapTime()));
		int n = database.update("InspectItem1", values,
				"sheeluid=? and itemDetail=? and itemId=?",
				new String[]{inspectItem.getSheeluid(),inspectItem.getItemDetail(),
						String.valueOf(inspectItem.getItemId())});
		return n;

	}

	/**
	 * 删除Station列表
	 */
	public void clearStation() {
		// Removes every Station row.
		database.delete("Station", null, null);
	}

	/**
	 * 查询操作员角色授权
	 *
	 * @param operatorNo 操作员编号
	 * @param funcType 角色类型
	 */
	public OperFuncAuth getOperFuncAuth1(String operatorNo, int funcType) {
		// First OperFuncAuth1 row for this operator and funcType, or null; funcType is bound as
		// text.
		OperFuncAuth operFuncAuth = null;
		Cursor cursor = database.query("OperFuncAuth1", null,
				"operatorNo = ? and funcType = ?", new String[]{operatorNo, String.valueOf(funcType)}, null, null, null);
		if (cursor.moveToFirst()) {
			operFuncAuth = new OperFuncAuth();
			operFuncAuth.setOperatorNo(cursor.getString(cursor.getColumnIndex("operatorNo")));
			operFuncAuth.setId(cursor.getInt(cursor.getColumnIndex("id")));
			operFuncAuth.setFuncType(cursor.getInt(cursor.getColumnIndex("funcType")));
			operFuncAuth.setFuncLevel(cursor.getInt(cursor.getColumnIndex("funcLevel")));
			operFuncAuth.setFuncValue(cursor.getString(cursor.getColumnIndex("funcValue")));
			cursor.close();
			return operFuncAuth;
		}
		cursor.close();
		return null;
	}

	/**
	 * 保存Carrier到数据库
	 */
	public void saveCarrier(Carrier carrier) {
		// Plain insert of id and name; getCarrierName and getCarriers read them back.
		if (carrier != null) {
			ContentValues values = new ContentValues();
			values.put("id", carrier.getId());
			values.put("name", carrier.getName());
			database.insert("Carrier", null, values);
		}
	}

	/**
	 * 按字段更新inspectItem
	 */
	public int updateInspectItemField(InspectItem inspectItem, String fieldName) {
		// Maps fieldName to a mode and writes only that mode's columns, so edits to other columns
		// of the same row are not overwritten. A null or empty fieldName or a null item returns 0
		// without touching the database.
		ContentValues values = new ContentValues();
		if (fieldName == null || fieldName.isEmpty())
			return 0;
		if (inspectItem == null)
			return 0;
		int mode = -1;
		// An unrecognised name leaves mode at -1, which falls to the default branch and writes
		// every column. Example: "lat" gives mode 3 and updates lat, lng, alt and isOk only.
		switch (fieldName) {
			case "check":
				mode = 0;
				break;
			case "path":
				mode = 1;
				break;
			case "remark":
				mode = 2;
				break;
			case "lat":
				mode = 3;
				break;
			case "status":
				mode = 4;
				break;
			case "isUpload":
				mode = 5;
				break;
		}

		switch (mode) {
			case 0:
				// Every mode except isUpload also writes isOk alongside its own columns, so
				// changing a selection, photo, remark, location or status always refreshes the
				// item's ok state.
				values.put("selectItem1", inspectItem.getSelectItem1());
				values.put("isOk", inspectItem.getIsOk());
				break;
			case 1:
				values.put("path", inspectItem.getPath());
				values.put("capTime", formatTime(inspectItem.getCapTime()));
				values.put("isOk", inspectItem.getIsOk());
				break;
			case 2:
				values.put("remark", inspectItem.getRemark());
				values.put("isOk", inspectItem.getIsOk());
				break;
			case 3:
				values.put("lat", inspectItem.getLat());
				values.put("lng", inspectItem.getLng());
				values.put("alt", inspectItem.getAlt());
				values.put("isOk", inspectItem.getIsOk());
				break;
			case 4:
				values.put("status", inspectItem.getStatus());
				values.put("isOk", inspectItem.getIsOk());
				break;
			case 5:
				values.put("isUpload", inspectItem.getIsUpload());
				break;
			default:
				values.put("id", inspectItem.getId());
				values.put("itemId", inspectItem.getItemId());
				values.put("itemIndex", inspectItem.getItemIndex());
				values.put("itemType", inspectItem.getItemType());
				values.put("itemTitle", inspectItem.getItemTitle());
				values.put("itemDetail", inspectItem.getItemDetail());
				values.put("showImg", inspectItem.getShowImg());
				values.put("showSel", inspectItem.getShowSel());
				values.put("showRemark", inspectItem.getShowRemark());
				values.put("selectItem", inspectItem.getSelectItem());
				values.put("isOk", inspectItem.getIsOk());
				values.put("path", inspectItem.getPath());
				values.put("selectItem1", inspectItem.getSelectItem1());
				values.put("remark", inspectItem.getRemark());
				values.put("sheeluid", inspectItem.getSheeluid());
				values.put("lat", inspectItem.getLat());
				values.put("lng", inspectItem.getLng());
				values.put("alt", inspectItem.getAlt());
				values.put("status", inspectItem.getStatus());
				values.put("isUpload", inspectItem.getIsUpload());
				values.put("capTime", formatTime(inspectItem.getCapTime()));
				break;
		}
		// Same identity as updateInspectItem: sheeluid, itemDetail and itemId; returns the changed
		// count.
		int n = database.update("InspectItem1", values,
				"sheeluid=? and itemDetail=? and itemId=?",
				new String[] {inspectItem.getSheeluid(), inspectItem.getItemDetail(),
						String.valueOf(inspectItem.getItemId()) });
		return n;

	}

	// 删除SysName
	public void clearSysName() {
		// Removes every SysName row.
		database.delete("SysName", null, null);
	}

	/** 按funcType查询功能级别，无记录返回-1
	 */
	public int getFuncLevel(int funcType) {
		// Takes the first row the query returns; with no ORDER BY, when several rows share a
		// funcType the level chosen follows SQLite's row order. -1 means no row exists.
		List<OperFuncAuth> list = getOperFuncAuths(funcType);
		if(list == null || list.size() == 0){
			return -1;
		}
		return list.get(0).getFuncLevel();
	}

	/**
	 * 保存Company到数据库
	 */
	public void saveCompany(Company company) {
		// Plain insert of the company row; getCompany looks it up by companyno.
		if (company != null) {
			ContentValues values = new ContentValues();
			values.put("address", company.getAddress());
			values.put("type", company.getType());
			values.put("companyno", company.getCompanyno());
			values.put("provinceno", company.getProvinceno());
			values.put("cityno", company.getCityno());
			values.put("countyno", company.getCountyno());
			values.put("contacts", company.getContacts());
			values.put("phone", company.getPhone());
			values.put("companyshortname", company.getCompanyshortname());
			values.put("companyname", company.getCompanyname());
			database.insert("Company", null, values);
		}
	}

	/**
	 * 更新keySynLog到数据库
	 */
	public int updateKeySynLog(KeySynLog2 synLog) {

		// Identity is operatorNo, keyId and the formatted afterTime; the whole row, state
		// included, is rewritten. Returns the changed count, 0 for a null argument.
		ContentValues values = new ContentValues();
		if (synLog == null)
			return 0;
		values.put("id", synLog.getId());
		values.put("companyNo", synLog.getCompanyNo());
		values.put("operatorNo", synLog.getOperatorNo());
		values.put("keyNo", synLog.getKeyNo());
		values.put("keyId", synLog.getKeyId());
		values.put("beforeTime", StringUtils2.formatDateTime(synLog.getBeforeTime()));
		values.put("afterTime", StringUtils2.formatDateTime(synLog.getAfterTime()));
		values.put("keyModal", synLog.getKeyModal());
		values.put("keyVer", synLog.getKeyVer());
		values.put("state", synLog.getState());

		int n = database.update("KeySynLog", values,
				"operatorNo=? and keyId=? and afterTime=?", new String[] {
						synLog.getOperatorNo(), synLog.getKeyId(),
						formatTime(synLog.getAfterTime()) });
		return n;

	}

	/**
	 * 删除任务通知
	 */
	public boolean clearTaskNotification() {
		// Returns false only when delete throws.
		try {
			database.delete("TaskNotification", null, null);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	/** 按照钥匙查询operatorKey
	 */
	public OperatorKey getOperatorKey(String keyId) {
		// A null argument returns null. The parameter is named keyId but is matched against the
		// keyNo column; the first row is mapped.
		if (keyId == null) {
			return null;
		}
		OperatorKey operatorKey = null;
		Cursor cursor = database.query("OperatorKey", null,
				"keyNo = ?", new String[]{keyId}, null, null, null);
		if (cursor.moveToFirst()) {
			operatorKey = new OperatorKey();
			operatorKey.setId(cursor.getInt(cursor.getColumnIndex("id")));
			operatorKey.setCompanyNo(cursor.getString(cursor.getColumnIndex("companyNo")));
			operatorKey.setOperatorNo(cursor.getString(cursor.getColumnIndex("operatorNo")));
			operatorKey.setKeyNo(cursor.getString(cursor.getColumnIndex("keyNo")));
			operatorKey.setKeyComNo(cursor.getString(cursor.getColumnIndex("keyComNo")));

			cursor.close();
			return operatorKey;
		}
		cursor.close();
		return null;
	}

	/**
	 * 保存Config到数据库
	 */
	public void saveConfig(Config config) {
		// Plain insert; getConfig returns the first row for a configId.
		if (config != null) {
			ContentValues values = new ContentValues();
			values.put("id", config.getId());
			values.put("companyNo", config.getCompanyNo());
			values.put("configId", config.getConfigId());
			values.put("value", config.getValue());
			values.put("unitName", config.getUnitName());

			try {
				database.insert("Config", null, values);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 更新密码键盘基本信息到数据库
	 */
	public boolean updateKeyboardPwdBasic(KeyboardPwd keyboardPwd) {
		// Identity is id, bound as text via "" + id. Only lockId, keyNum and pwd change; flags and
		// downTime are kept, which is what lets saveKeyboardPwdIfNew refresh a password without
		// losing its progress.
		ContentValues values = new ContentValues();
		if (keyboardPwd == null)
			return false;
		values.put("lockId", keyboardPwd.lockId);
		values.put("keyNum", keyboardPwd.keyNum);
		values.put("pwd", keyboardPwd.pwd);

		int n = database.update("KeyboardPwd", values, "id=?",
				new String[]{"" + keyboardPwd.id});
		return n > 0;
	}

	/**
	 * 删除时间信息
	 */
	public boolean clearTimeInfo() {
		// Removes the TimeInfo row; saveTimeInfo calls this first to keep one row.
		database.delete("TimeInfo", null, null);
		return true;
	}

	/** 按uuid查询拍照
	 */
	public List<PhotoData> getPhotoDataByUuid(String uuid) {
		// Photo rows for one uuid in table order.
		PhotoData photoData = null;
		List<PhotoData> lstPhotoData = new ArrayList<PhotoData>();
		Cursor cursor = database.query("PhotoData",null,
				"uuid =?", new String[]{uuid},null,null,null);
		if (cursor.moveToFirst()) {
			do {
				photoData = new PhotoData();
				photoData.setImgIndex(cursor.getInt(cursor.getColumnIndex("imgIndex")));
				photoData.setPath(cursor.getString(cursor.getColumnIndex("path")));
				photoData.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
				lstPhotoData.add(photoData);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lstPhotoData;
	}

	/**
	 * 保存Device到数据库
	 */
	public void saveDevice(Device device) {
		// Update by deviceNo first; insert only when no row has that number. A null device makes
		// updateDevice fail inside its try, and the null check then skips the insert.
		if(updateDevice(device)){
			return;
		}
		if (device != null) {
			ContentValues values = new ContentValues();
			values.put("devicename", device.getDevicename());
			values.put("stationNo", device.getStationNo());
			values.put("deviceNo", device.getDeviceNo());
			values.put("deviceId", device.getDeviceId());
			values.put("companyNo", device.getCompanyNo());
			values.put("deviceType", device.getDeviceType());
			try {
				database.insert("Device", null, values);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 更新密码键盘下载信息到数据库
	 */
	public boolean updateKeyboardPwdDown(KeyboardPwd keyboardPwd) {
		// Records the download result and always resets upFlag to 0, so a password written again
		// must be uploaded again before clearKeyboardPwdUploaded removes it. Returns whether a row
		// with the id existed.
		ContentValues values = new ContentValues();
		if (keyboardPwd == null)
			return false;
		values.put("downFlag", keyboardPwd.downFlag);
		values.put("downTime", formatTime(keyboardPwd.downTime));
		values.put("upFlag", 0);

		int n = database.update("KeyboardPwd", values, "id=?",
				new String[]{"" + keyboardPwd.id});
		return n > 0;
	}

	/**
	 * 删除Token
	 */
	public boolean clearToken() {
		// Removes every Token row; getToken then rebuilds one from the application token if that
		// is set.
		database.delete("Token", null, null);
		return true;
	}

	/**
	 * 查询本地应用版本
	 */
	public int getAppVer() {
		// 0 when no VerInfo row exists; otherwise the appVer from the single row saveVerInfo
		// keeps.
		VerInfo verInfo = getVerInfo();
		if (verInfo != null) {
			return verInfo.getAppVer();
		}
		return 0;
	}

	/******************************************************
	 * DeviceType表操作
	 *******************************************************/
	public void saveDeviceType(DeviceType deviceType) {
		// Plain insert of the public fields; a null argument does nothing.
		if (deviceType != null) {
			ContentValues values = new ContentValues();
			values.put("type", deviceType.type);
			values.put("typeName", deviceType.typeName);
			values.put("bleLock", deviceType.bleLock);
			values.put("powermodal", deviceType.powermodal);
			values.put("sensormodal", deviceType.sensormodal);
			values.put("configmodal", deviceType.configmodal);
			values.put("prover", deviceType.prover);
			values.put("updatemodal", deviceType.updatemodal);
			values.put("modal", deviceType.modal);
			values.put("blePower", deviceType.blePower);
			values.put("bleInt", deviceType.bleInt);
			values.put("sensorLevel", deviceType.sensorLevel);

			database.insert("DeviceType", null, values);
		}
	}

	/**
	 * 更新密码键盘上传信息到数据库
	 */
	public boolean updateKeyboardPwdUp(KeyboardPwd keyboardPwd) {
		// Only upFlag changes, taken from the object; writing 1 makes the row eligible for
		// clearKeyboardPwdUploaded and drops it from getUnuploadedKeyboardPwds.
		ContentValues values = new ContentValues();
		if (keyboardPwd == null)
			return false;
		values.put("upFlag", keyboardPwd.upFlag);

		int n = database.update("KeyboardPwd", values, "id=?",
				new String[]{"" + keyboardPwd.id});
		return n > 0;
	}

	/**
	 * 删除故障项目
	 */
	public boolean clearTroubleItem() {
		// Clears the TroubleItem template table; clearTroubleItem1 clears the per-order copies.
		database.delete("TroubleItem", null, null);
		return true;
	}

	/**
	 * 查询开关锁板号
	 */
	public LockNKey getShellLockNKey(String lockId) {
		// A null lockId returns null; otherwise the first ShellLockNKey row for the lock, or null.
		if (lockId == null) {
			return null;
		}
		LockNKey lockNKey = null;
		Cursor cursor = database.query("ShellLockNKey", null, "lockId = ?",
				new String[]{lockId}, null, null, null);
		if (cursor.moveToFirst()) {
			lockNKey = new LockNKey();
			lockNKey.setLockId(cursor.getString(cursor
					.getColumnIndex("lockId")));
			lockNKey.setLockNKey(cursor.getString(cursor
					.getColumnIndex("lockNKey")));

			cursor.close();
			return lockNKey;
		}
		cursor.close();
		return null;
	}

	/**
	 * 保存EntryWorker到数据库
	 */
	public void saveEntryWorker(EntryWorker entryWorker) {
		// Insert only; saveWorkSheel calls it for each worker of a newly inserted order.
		if (entryWorker != null) {
			ContentValues values = new ContentValues();
			values.put("id", entryWorker.getId());
			values.put("sheeluid", entryWorker.getSheeluid());
			values.put("workerindex", entryWorker.getWorkerindex());
			values.put("workerId", entryWorker.getWorkerId());
			values.put("workerPhone", entryWorker.getWorkerPhone());
			values.put("workerName", entryWorker.getWorkerName());
			values.put("imgFile", entryWorker.getImgFile());
			values.put("operatorNo", entryWorker.getOperatorNo());
			values.put("type", entryWorker.getType());
			values.put("operType", entryWorker.getOperType());
			values.put("operTime", formatTime(entryWorker.getOperTime()));

			try {
				database.insert("EntryWorker", null, values);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 标记开关锁日志已上传
	 */
	public boolean markOperateLogUploaded(LogInfo log) {
		// Stamps state "1" and the current time as uploadTime. Logs with operType 1 are matched by
		// reason and formatted operTime; all others by operTime alone, so every log sharing that
		// formatted time is marked together. The stored operTime must have been written through
		// formatDateTime for the text comparison to match. Returns true even when nothing matched;
		// a null log returns false.
		String now = StringUtils2.formatDateTime(StringUtils2.getCurrentTimestamp());
		ContentValues values = new ContentValues();
		if (log == null)
			return false;

		short operType = log.getOperType();
		values.put("state", "1");
		values.put("uploadTime", now);

		if (operType == 1) {
			database.update(
					"OperateLog",
					values,
					"reason=? and operTime=?",
					new String[] {
							log.getReason(),
							StringUtils2.formatDateTime(log.getOperTime()) });
		} else {
			database.update("OperateLog", values, "operTime=?",
					new String[] {StringUtils2.formatDateTime(log.getOperTime()) });
		}
		return true;
	}

	/**
	 * 删除故障项目
	 */
	public boolean clearTroubleItem1() {
		// Clears the per-order TroubleItem1 rows.
		database.delete("TroubleItem1", null, null);
		return true;
	}

	/** 按stationNo查询Station
	 */
	public Station getStationByNo(String stationNo) {
		// A null number returns null; otherwise the first Station row with that stationNo, or
		// null.
		if (stationNo == null) {
			return null;
		}
		Station station = null;
		Cursor cursor = database.query("Station", null,
				"stationNo = ?", new String[]{stationNo}, null, null, null);
		if (cursor.moveToFirst()) {
			station = new Station();
			station.setState(cursor.getShort(cursor
					.getColumnIndex("state")));
			station.setStationName(cursor.getString(cursor
					.getColumnIndex("stationName")));
			station.setStationNo(cursor.getString(cursor
					.getColumnIndex("stationNo")));
			station.setLat(cursor.getDouble(cursor.getColumnIndex("lat")));
			station.setLng(cursor.getDouble(cursor.getColumnIndex("lng")));
			station.setAlt(cursor.getDouble(cursor.getColumnIndex("alt")));
			station.setCompanyNo(cursor.getString(cursor.getColumnIndex("companyNo")));
			station.setStationAb(cursor.getString(cursor.getColumnIndex("stationAb")));
			station.setSno(cursor.getString(cursor.getColumnIndex("sno")));
			cursor.close();
			return station;
		}
		cursor.close();
		return null;
	}

	/**
	 * 保存Holiday到数据库
	 */
	public void saveHoliday(Holiday holiday) {
		// The holiday date is stored through formatDateTime and getHolidays parses it back with
		// parseTimestamp.
		if (holiday != null) {
			ContentValues values = new ContentValues();
			values.put("id", holiday.getId());
			values.put("companyNo", holiday.getCompanyNo());
			values.put("holiday", StringUtils2.formatDateTime(holiday.getHoliday()));
			values.put("holidayType", holiday.getHolidayType());
			database.insert("Holiday", null, values);
		}
	}

	/**
	 * Sets only time, to the value from getAdjustedTimeMillis, on rows with this phone, and
	 * returns whether one existed. A null user, or a null phone in the bound arguments, throws
	 * inside the try and yields false.
	 */
	public boolean updateLoginUserTime(LoginUser loginUser) {
		try {
			String dateStr = StringUtils2.formatDateTime(new Date(StringUtils2.getAdjustedTimeMillis()));
			ContentValues values = new ContentValues();
			values.put("time", dateStr);

			int n = database.update("LoginUser", values, "phone=?",
					new String[] {loginUser.getPhone()});
			return n != 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 删除用户图片
	 */
	public boolean clearUserPic() {
		// Empties UserPic whatever the pid.
		database.delete("UserPic", null, null);
		return true;
	}

	/** 按no查询SysName
	 */
	public SysName getSysName(String no) {
		// A null number returns null; otherwise the first SysName row, where id is read as text.
		if (no == null) {
			return null;
		}
		SysName name = null;
		Cursor cursor = database.query("SysName", null,
				"no = ?", new String[]{no}, null, null, null);
		if (cursor.moveToFirst()) {
			name = new SysName();
			name.setNo(cursor.getString(cursor
					.getColumnIndex("no")));
			name.setId(cursor.getString(cursor
					.getColumnIndex("id")));
			name.setName(cursor.getString(cursor
					.getColumnIndex("name")));

			cursor.close();
			return name;
		}
		cursor.close();
		return null;
	}

	/**
	 * Upserts into ImgFile1, the table with capture time and location, keyed by sheeluid, filetype
	 * and fileindex through updateImgFile. insertImgFile writes the shorter ImgFile table used
	 * with work orders instead.
	 */
	public void saveImgFile(ImgFile imgFile) {
		if (imgFile == null) return;
		if(updateImgFile(imgFile) > 0){
			return;
		}
		ContentValues values = new ContentValues();
		values.put("id", imgFile.getId());
		values.put("sheeluid", imgFile.getSheeluid());
		values.put("filetype", imgFile.getFiletype());
		values.put("fileindex", imgFile.getFileindex());
		values.put("filename", imgFile.getFilename());
		values.put("lockno", imgFile.getLockno());
		values.put("remark", imgFile.getRemark());
		values.put("capTime", formatTime(imgFile.getCapTime()));
		values.put("lng", imgFile.getLng());
		values.put("lat", imgFile.getLat());
		values.put("alt", imgFile.getAlt());

		try {
			database.insert("ImgFile1", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Changes only pas for the phone; false when no row matched or when an exception, such as a
	 * null user, occurred.
	 */
	public boolean updateLoginUserPas(LoginUser loginUser) {
		try {
			StringUtils2.formatDateTime(new Date(StringUtils2.getAdjustedTimeMillis()));
			ContentValues values = new ContentValues();
			values.put("pas", loginUser.getPas());

			int n = database.update("LoginUser", values, "phone=?",
					new String[]{loginUser.getPhone()});
			return n != 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 删除LZ250用户图片
	 */
	public boolean clearUserPicLZ() {
		// Deletes only rows whose pid equals the fixed literal, leaving the other pictures in
		// place.
		database.delete("UserPic", "pid=?", new String[]{"LZ250"});
		return true;
	}

	/**
	 * First row only, or null; saveTaskNotification keeps the table to one operator's counts.
	 */
	public TaskNotification getTaskNotification() {
		TaskNotification taskNotification = null;
		Cursor cursor = database.query("TaskNotification", null,
				null, null, null, null, null);
		if (cursor.moveToFirst()) {
			taskNotification = new TaskNotification();
			taskNotification.setOperatorNo(cursor.getString(cursor
					.getColumnIndex("operatorNo")));
			taskNotification.setPendingSize(cursor.getInt(cursor
					.getColumnIndex("pendingSize")));
			taskNotification.setApprovedSize(cursor.getInt(cursor
					.getColumnIndex("approvedSize")));
			taskNotification.setRejectedSize(cursor.getInt(cursor
					.getColumnIndex("rejectedSize")));
			taskNotification.setAuditSize(cursor.getInt(cursor
					.getColumnIndex("auditSize")));

			cursor.close();
			return taskNotification;
		}
		cursor.close();
		return null;
	}

	/**
	 * Insert into ImgFile without capture time or location. getImgFiles reads these back for
	 * getWorkSheel, and clearImgFile empties the table.
	 */
	public void insertImgFile(ImgFile imgFile) {
		if (imgFile == null)
			return;
		ContentValues values = new ContentValues();
		values.put("id", imgFile.getId());
		values.put("sheeluid", imgFile.getSheeluid());
		values.put("filetype", imgFile.getFiletype());
		values.put("fileindex", imgFile.getFileindex());
		values.put("filename", imgFile.getFilename());
		values.put("lockno", imgFile.getLockno());
		values.put("remark", imgFile.getRemark());
		try {
			database.insert("ImgFile", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 更新OperFailLog到数据库
	 */
	public int updateOperFailLog(OperFailLog operFailLog) {

		// With a non-empty operatorNo the row is identified by operator, device, key and formatted
		// operTime; with a null or empty operatorNo the operator is left out of the key so rows
		// saved without one can still be found. Returns the changed count, 0 for null.
		ContentValues values = new ContentValues();
		if (operFailLog == null)
			return 0;
		values.put("id", operFailLog.getId());
		values.put("operatorNo", operFailLog.getOperatorNo());
		values.put("deviceNo", operFailLog.getDeviceNo());
		values.put("deviceId", operFailLog.getDeviceId());
		values.put("keyId", operFailLog.getKeyId());
		values.put("operTime", StringUtils2.formatDateTime(operFailLog.getOperTime()));
		values.put("uploadTime", StringUtils2.formatDateTime(operFailLog.getUploadTime()));
		values.put("operType", operFailLog.getOperType());
		values.put("operReason", operFailLog.getOperReason());
		values.put("remark", operFailLog.getRemark());
		values.put("failtype", operFailLog.getFailtype());
		values.put("faildetail", operFailLog.getFaildetail());

		int n = 0;
		if (operFailLog.getOperatorNo() != null && !operFailLog.getOperatorNo().isEmpty()) {
			n = database.update(
					"OperFailLog",
					values,
					"operatorNo=? and deviceId=? and keyId=? and operTime=?",
					new String[] {
							operFailLog.getOperatorNo(),
							operFailLog.getDeviceId(),
							operFailLog.getKeyId(),
							formatTime(operFailLog.getOperTime()) });
		} else {
			n = database.update(
					"OperFailLog",
					values,
					"deviceId=? and keyId=? and operTime=?",
					new String[] {
							operFailLog.getDeviceId(),
							operFailLog.getKeyId(),
							formatTime(operFailLog.getOperTime()) });
		}
		return n;
	}

	// 删除版本信息
	public boolean clearVerInfo() {
		// Removes the VerInfo row; saveVerInfo calls this before inserting.
		database.delete("VerInfo", null, null);
		return true;
	}

	/** 按authResult查询工单
	 */
	public List<WorkSheel> getWorkSheelsByAuthResult(String authResult) {
		// All orders with the given authResult, across every operator, oldest applyTime first.
		WorkSheel workSheel = null;
		List<WorkSheel> lstWorkSheels = new ArrayList<WorkSheel>();
		Cursor cursor = database.query("WorkSheel", null, "authResult = ?",
				new String[]{authResult}, null, null, "applyTime ASC");
		if (cursor.moveToFirst()) {
			do {
				workSheel = new WorkSheel();
				if (readWorkSheel(workSheel, cursor)) {
					lstWorkSheels.add(workSheel);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lstWorkSheels;
	}

	public void saveInitOrResetNKey(InitOrResetNKey initOrResetNKey) {
		// An existing lockId and type pair stops here, so only a new pair gets its lockNKey and
		// radom16 stored.
		if(updateInitOrResetNKey(initOrResetNKey) > 0){
			return;
		}
		if (initOrResetNKey != null) {
			ContentValues values = new ContentValues();
			values.put("lockId", initOrResetNKey.getLockId());
			values.put("lockNKey", initOrResetNKey.getLockNKey());
			values.put("radom16", initOrResetNKey.getRadom16());
			values.put("type", initOrResetNKey.getType());

			try {
				database.insert("InitOrResetLockNKey", null, values);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 更新Operator到数据库
	 */
	public boolean updateOperator(Operator operator) {
		// Keyed on phone, so an operator whose phone changed matches no row and saveOperator
		// inserts a second row instead of updating the old one. A null operator yields false from
		// the catch.
		try {
			ContentValues values = new ContentValues();
			values.put("state", operator.getState());
			values.put("type", operator.getType());
			values.put("pwd", operator.getPwd());
			values.put("idno", operator.getIdno());
			values.put("passport", operator.getPassport());
			values.put("operatorNo", operator.getOperatorNo());
			values.put("operatorName", operator.getOperatorName());
			values.put("companyNo", operator.getCompanyNo());
			values.put("sex", operator.getSex());
			values.put("operatorId", operator.getOperatorId());
			values.put("email", operator.getEmail());
			values.put("vendor", operator.getVendor());
			values.put("vendorName", operator.getVendorName());
			values.put("phoneSerial", operator.getPhoneSerial());
			int n = database.update("Operator", values, "phone=?",
					new String[] {operator.getPhone()});
			return n != 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// 删除工单及其图片和人员
	public void clearWorkSheel() {
		// Clears orders together with the ImgFile and EntryWorker rows saveWorkSheel inserts for
		// them; ImgFile1 rows stay.
		database.delete("WorkSheel", null, null);
		clearImgFile();
		clearEntryWorker();
	}

	/** 按操作员和authResult查询工单
	 */
	public List<WorkSheel> getWorkSheelsByOperatorAndResult(String operatorNo, String authResult) {
		// operatorNo is bound twice so an order matches when the operator applied for it or is its
		// worker; oldest applyTime first.
		WorkSheel workSheel = null;
		List<WorkSheel> lstWorkSheels = new ArrayList<WorkSheel>();
		Cursor cursor = database.query("WorkSheel", null, "(applyOperNo = ? or workerNo = ?) and authResult = ?",
				new String[]{operatorNo, operatorNo, authResult}, null, null, "applyTime ASC");
		if (cursor.moveToFirst()) {
			do {
				workSheel = new WorkSheel();
				if (readWorkSheel(workSheel, cursor)) {
					lstWorkSheels.add(workSheel);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lstWorkSheels;
	}

	/**
	 * 保存inspectItem到数据库
	 */
	public void saveInspectItem(InspectItem inspectItem) {

		// Template insert into InspectItem with the template columns only, and no update first.
		if (inspectItem != null) {

			ContentValues values = new ContentValues();
			values.put("id", inspectItem.getId());
			values.put("itemId", inspectItem.getItemId());
			values.put("itemIndex", inspectItem.getItemIndex());
			values.put("itemType", inspectItem.getItemType());
			values.put("itemTitle", inspectItem.getItemTitle());
			values.put("itemDetail", inspectItem.getItemDetail());
			values.put("showImg", inspectItem.getShowImg());
			values.put("showSel", inspectItem.getShowSel());
			values.put("showRemark", inspectItem.getShowRemark());
			values.put("selectItem", inspectItem.getSelectItem());
			database.insert("InspectItem", null, values);
		}
	}

	/**
	 * 更新imgIndex为9999的PhotoData
	 */
	public boolean updatePhotoData(PhotoData photoData) {
		// Rewrites every row whose imgIndex is 9999 with the given index, path and uuid; true when
		// at least one row changed, false for null or no match.
		ContentValues values = new ContentValues();
		if (photoData == null)
			return false;
		values.put("imgIndex", photoData.getImgIndex());
		values.put("path", photoData.getPath());
		values.put("uuid", photoData.getUuid());

		int n = database.update("PhotoData", values, "imgIndex=?",
				new String[] { "" + 9999 });
		return n != 0;
	}

	/**
	 * 删除临时标记表
	 */
	public boolean clearWorkSheelTemp() {
		// Removes every WorkSheelTemp row.
		database.delete("WorkSheelTemp", null, null);
		return true;
	}

	/** 按条件查询工单，不限allocatState
	 */
	public List<WorkSheel> getWorkSheels(String operatorNo, String firstAuthState, String authResult) {
		// Passes a null allocatState, so queryWorkSheets adds no allocatState condition.
		return queryWorkSheets(operatorNo, firstAuthState, authResult, null);
	}

	/**
	 * 保存inspectItem1到数据库
	 */
	public void saveInspectItem1(InspectItem inspectItem) {
		// Null does nothing. The full update by sheeluid, itemDetail and itemId runs first, and a
		// hit ends the save.
		if (inspectItem == null)
			return;
		if(updateInspectItem(inspectItem) > 0){
			return;
		}
		ContentValues values = new ContentValues();
		values.put("id", inspectItem.getId());
		values.put("itemId", inspectItem.getItemId());
		values.put("itemIndex", inspectItem.getItemIndex());
		values.put("itemType", inspectItem.getItemType());
		values.put("itemTitle", inspectItem.getItemTitle());
		values.put("itemDetail", inspectItem.getItemDetail());
		values.put("showImg", inspectItem.getShowImg());
		values.put("showSel", inspectItem.getShowSel());

		values.put("showRemark", inspectItem.getShowRemark());
		values.put("selectItem", inspectItem.getSelectItem());

		values.put("isOk", inspectItem.getIsOk());
		values.put("path", inspectItem.getPath());
		values.put("selectItem1", inspectItem.getSelectItem1());
		values.put("remark", inspectItem.getRemark());
		values.put("sheeluid", inspectItem.getSheeluid());
		// The insert omits lat, lng, alt, status, isUpload and capTime.
		database.insert("InspectItem1", null, values);
		// This second update now matches the row just inserted and fills in the columns the insert
		// left out.
		updateInspectItem(inspectItem);
	}

	/**
	 * Writes the sign state and the current time for the uid; returns true whether or not a row
	 * matched.
	 */
	public boolean updateWorkSheelSignState(String uid, short signState) {
		ContentValues values = new ContentValues();
		values.put("signState", signState);
		values.put("signTime", StringUtils2.formatDateTime(StringUtils2.getCurrentTimestamp()));
		database.update("WorkSheel", values, "uid=?", new String[]{uid});
		return true;
	}

	/**
	 * Pair with endTransaction, which always marks the transaction successful before ending it, so
	 * nothing here rolls a batch back.
	 */
	public void beginTransaction() {
		database.beginTransaction();
	}

	/**
	 * Removes every WorkType row.
	 */
	public void clearWorkType() {
		database.delete("WorkType", null, null);
	}

	/** 按操作员、authResult、firstAuthState和allocatState查询工单
	 */
	public List<WorkSheel> queryWorkSheets(String operatorNo, String firstAuthState, String authResult, String allocatState) {
		// Chooses one of four where clauses by whether operatorNo and authResult are null, and
		// appends the allocatState condition when allocatState is not null. firstAuthState is
		// always bound and must not be null, since SQLite binding rejects null arguments. Results
		// are sorted by applyTime ascending.
		WorkSheel workSheel = null;
		List<WorkSheel> lstWorkSheels = new ArrayList<WorkSheel>();

		Cursor cursor = null;
		String allocatSql = "";
		// Example: operatorNo "A", firstAuthState "1", authResult null and allocatState "0" give
		// "(applyOperNo = ? or workerNo=?) and firstAuthState = ? and allocatState = ? " with
		// arguments A, A, 1, 0.
		if (allocatState != null) {
			allocatSql = " and allocatState = ? ";
		}
		// Without an operator the query covers every order regardless of applicant or worker.
		if (operatorNo == null) {
			if (authResult == null) {
				String[] pargs = null;
				if (StringUtils2.isEmpty(allocatState))
					pargs = new String[] { firstAuthState };
				else
					pargs = new String[]{firstAuthState, allocatState};
				cursor = database.query(
						"WorkSheel",
						null,
						"firstAuthState = ?" + allocatSql,
						pargs, null, null, "applyTime ASC");
			} else {
				String[] pargs = null;
				if (StringUtils2.isEmpty(allocatState))
					pargs = new String[] { authResult, firstAuthState };
				else
					pargs = new String[]{authResult, firstAuthState, allocatState};
				cursor = database.query(
						"WorkSheel",
						null,
						"authResult = ? and firstAuthState = ?" + allocatSql,
						pargs, null, null,
						"applyTime ASC");
			}
		} else {
			String[] pargs = null;
			if (StringUtils2.isEmpty(allocatState)) {
				// Argument order follows the placeholders: operator twice, then firstAuthState,
				// then allocatState when present.
				pargs = new String[] {operatorNo, operatorNo, firstAuthState };
			} else {
				pargs = new String[]{operatorNo, operatorNo, firstAuthState, allocatState};
			}

			if (authResult == null) {
				cursor = database
						.query("WorkSheel",
								null,
								"(applyOperNo = ? or workerNo=?) and firstAuthState = ?" + allocatSql,
								pargs, null, null,
								"applyTime ASC");
			} else {
				// With authResult present the array is rebuilt so authResult sits between the
				// operator pair and firstAuthState, matching the longer clause below.
				if (StringUtils2.isEmpty(allocatState)) {
					pargs = new String[] {operatorNo, operatorNo, authResult, firstAuthState };
				} else {
					pargs = new String[]{operatorNo, operatorNo, authResult, firstAuthState, allocatState};
				}

				cursor = database
						.query("WorkSheel",
								null,
								" (applyOperNo = ? or workerNo=?) and authResult = ? and firstAuthState = ?" + allocatSql,
								pargs, null, null,
								"applyTime ASC");
			}
		}
		// Each row is mapped by readWorkSheel; images and workers are not loaded here, unlike
		// getWorkSheel.
		if (cursor.moveToFirst()) {
			do {
				workSheel = new WorkSheel();
				if (readWorkSheel(workSheel, cursor)) {
					lstWorkSheels.add(workSheel);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lstWorkSheels;
	}

	/**
	 * 保存inspectItem到数据库
	 */
	public void saveInspectItemField(InspectItem inspectItem, String field) {

		// Field-specific update first, see updateInspectItemField; a miss inserts the complete
		// row, capture data included, so the first save of an item always writes every column.
		if (inspectItem != null) {

			if(updateInspectItemField(inspectItem, field) > 0){
				return;
			}
			ContentValues values = new ContentValues();
			values.put("id", inspectItem.getId());
			values.put("itemId", inspectItem.getItemId());
			values.put("itemIndex", inspectItem.getItemIndex());
			values.put("itemType", inspectItem.getItemType());
			values.put("itemTitle", inspectItem.getItemTitle());
			values.put("itemDetail", inspectItem.getItemDetail());
			values.put("showImg", inspectItem.getShowImg());
			values.put("showSel", inspectItem.getShowSel());
			values.put("showRemark", inspectItem.getShowRemark());
			values.put("selectItem", inspectItem.getSelectItem());

			values.put("isOk", inspectItem.getIsOk());
			values.put("path", inspectItem.getPath());
			values.put("selectItem1", inspectItem.getSelectItem1());
			values.put("remark", inspectItem.getRemark());
			values.put("sheeluid", inspectItem.getSheeluid());
			values.put("lat", inspectItem.getLat());
			values.put("lng", inspectItem.getLng());
			values.put("alt", inspectItem.getAlt());
			values.put("status", inspectItem.getStatus());
			values.put("isUpload", inspectItem.getIsUpload());
			values.put("capTime", formatTime(inspectItem.getCapTime()));
			database.insert("InspectItem1", null, values);
		}
	}

	/**
	 * 更新Station到数据库
	 */
	public boolean updateStation(Station station) {
		// Keyed on stationNo; sno and sno2 are merged before writing.
		try {
			ContentValues values = new ContentValues();
			values.put("state", station.getState());
			values.put("stationName", station.getStationName());
			values.put("lat", station.getLat());
			values.put("lng", station.getLng());
			values.put("alt", station.getAlt());
			values.put("companyNo", station.getCompanyNo());
			values.put("stationAb", station.getStationAb());

			// Example: sno "S1" and sno2 "S2" store "S1,S2"; an empty sno with sno2 "S2" stores
			// "S2"; an empty sno2 stores sno as it is. The check is a substring test, so sno "S12"
			// with sno2 "S1" counts as already present, no sno value is put and the column keeps
			// its stored text.
			if (!StringUtils2.isEmpty(station.getSno2())) {
				if (StringUtils2.isEmpty(station.getSno())) {
					values.put("sno", station.getSno2());
				} else if (!station.getSno().contains(station.getSno2())) {
					values.put("sno", station.getSno() + "," + station.getSno2());
				}
			} else {
				values.put("sno", station.getSno());
			}

			// Returns whether a row was updated; a null station throws inside the try and yields
			// false.
			int n = database.update("Station", values, "stationNo=?",
					new String[] {station.getStationNo()});
			return n != 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 查设备升级信息
	 */
	public DeviceType getUpgradeDeviceType() {
		// Returns a DeviceType only when the wired device is connected, a DeviceType row has modal
		// equal to its serialNumber, updatemodal is above 0 and the device's version string sorts
		// before prover.
		DeviceManager deviceManager = DeviceManager.getInstance();
		if(!deviceManager.wiredDevice.connected){
			return null;
		}

		DeviceType deviceType = null;
		deviceType = getDeviceTypeByModal(deviceManager.wiredDevice.serialNumber);
		if (deviceType != null && deviceType.modal != null
				&& deviceType.updatemodal != null) {
			// String.compareTo compares character by character, so "1.2" against "1.3" gives a
			// negative result and the upgrade entry is returned.
			if (deviceManager.wiredDevice.getVersionString().compareTo(
					deviceType.prover) < 0
					&& deviceType.updatemodal > 0) {
				return deviceType;
			}
		}
		return null;
	}

	/** 提交并结束事务
	 */
	public void endTransaction() {
		// setTransactionSuccessful throws IllegalStateException when no transaction is open, so
		// this must follow beginTransaction on the same thread.
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	/**
	 * 查询时间信息
	 */
	public TimeInfo2 getTimeInfo() {
		// Reads the single row saveTimeInfo keeps. The two stamp columns are stored as text; empty
		// or unparsable values leave the matching field unset.
		TimeInfo2 timeInfo = null;
		Cursor cursor = database.query("TimeInfo", null,
				null, null, null, null, null);
		if (cursor.moveToFirst()) {
			timeInfo = new TimeInfo2();
			timeInfo.setCloudTime(cursor.getString(cursor
					.getColumnIndex("cloudTime")));
			timeInfo.setCloudZone(cursor.getInt(cursor
					.getColumnIndex("cloudZone")));
			timeInfo.setCloudDst(cursor.getInt(cursor
					.getColumnIndex("cloudDst")));
			timeInfo.setTime(cursor.getString(cursor
					.getColumnIndex("time")));
			timeInfo.setZone(cursor.getInt(cursor.getColumnIndex("zone")));
			timeInfo.setDst(cursor.getInt(cursor.getColumnIndex("dst")));
			timeInfo.setTicker(cursor.getString(cursor
					.getColumnIndex("ticker")));

			String timeStamp = cursor.getString(cursor
					.getColumnIndex("cloudTimestamp"));
			// saveTimeInfo writes "" for a null stamp, and this check turns that back into an
			// unset field.
			if(!StringUtils2.isEmpty(timeStamp)){
				try {
					long timeValue = Long.parseLong(timeStamp);
					timeInfo.setCloudTimestamp(timeValue);
				}catch (Exception ex){}
			}

			timeStamp = cursor.getString(cursor
					.getColumnIndex("timestamp"));
			if(!StringUtils2.isEmpty(timeStamp)) {
				try {
					long timeValue = Long.parseLong(timeStamp);
					timeInfo.setTimestamp(timeValue);
				} catch (Exception ex) {
				}
			}
			cursor.close();
			return timeInfo;
		}
		cursor.close();
		return null;
	}

	/**
	 * 保存Keys到数据库
	 */
	public void saveKeys(Keys keys) {
		// Plain insert; a null argument does nothing.
		if (keys != null) {

			ContentValues values = new ContentValues();
			values.put("id", keys.getId());
			values.put("companyNo", keys.getCompanyNo());
			values.put("keyNo", keys.getKeyNo());
			values.put("keyName", keys.getKeyName());
			values.put("keyId", keys.getKeyId());
			try {
				database.insert("Keys", null, values);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 更新TaskNotification到数据库
	 */
	public boolean updateTaskNotification(TaskNotification taskNotification) {
		// Replaces the counts for the matching operatorNo; false on no match or on an exception
		// such as a null argument.
		try {
			StringUtils2.formatDateTime(new Date(StringUtils2.getAdjustedTimeMillis()));
			ContentValues values = new ContentValues();
			values.put("pendingSize", taskNotification.getPendingSize());
			values.put("approvedSize", taskNotification.getApprovedSize());
			values.put("rejectedSize", taskNotification.getRejectedSize());
			values.put("auditSize", taskNotification.getAuditSize());
			int n = database.update("TaskNotification", values, "operatorNo=?",
					new String[]{taskNotification.getOperatorNo()});
			return n != 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Deletes only the WorkSheel row for the inner order's uid; its ImgFile and EntryWorker rows
	 * stay. Always returns true.
	 */
	public boolean deleteWorkSheel(WorkSheel2 ws) {
		database.delete("WorkSheel", "uid=?", new String[] { ws.getWorkSheel().getUid() });
		return true;
	}

	/**
	 * Public mapper for the current cursor row; callers position the cursor and close it.
	 */
	public void readDevice(Cursor cursor, Device device) {
		device.setDevicename(cursor.getString(cursor
				.getColumnIndex("devicename")));
		device.setStationNo(cursor.getString(cursor
				.getColumnIndex("stationNo")));
		device.setDeviceNo(cursor.getString(cursor
				.getColumnIndex("deviceNo")));
		device.setDeviceId(cursor.getString(cursor
				.getColumnIndex("deviceId")));
		device.setCompanyNo(cursor.getString(cursor
				.getColumnIndex("companyNo")));
		device.setDeviceType(cursor.getInt(cursor
				.getColumnIndex("deviceType")));
	}

	/**
	 * 获取Token
	 */
	public Token getToken() {
		// Returns the stored token row, or builds one from the application's fcmToken when the
		// table is empty.
		Token token = null;
		Cursor cursor = database.query("Token", null,
				null, null, null, null, null);
		if (cursor.moveToFirst()) {
			token = new Token();
			token.setOperatorNo(cursor.getString(cursor
					.getColumnIndex("operatorNo")));
			token.setToken(cursor.getString(cursor.getColumnIndex("token")));
			token.setDeviceType(cursor.getInt(cursor
					.getColumnIndex("deviceType")));
			token.setIsUpload(cursor.getInt(cursor
					.getColumnIndex("isUpload")));

			// An empty stored token is replaced only in the returned object; the table row keeps
			// its empty value.
			if (StringUtils2.isEmpty(token.getToken()) && !StringUtils2.isEmpty(ZimaApplication.fcmToken)) {
				token.setToken(ZimaApplication.fcmToken);
			}
		} else if (!StringUtils2.isEmpty(ZimaApplication.fcmToken)) {
			// Built with operatorNo from SharedPreferencesTools, deviceType 1 and isUpload 0 and
			// saved at once, so the next call finds it in the table. With no row and no
			// application token the method returns null.
			token = new Token();
			token.setOperatorNo(SharedPreferencesTools.getOperatorNo());
			token.setToken(ZimaApplication.fcmToken);
			token.setDeviceType(1);
			token.setIsUpload(0);

			saveToken(token);
		}
		cursor.close();
		return token;
	}

	/**
	 * 保存KeyDist到数据库
	 */
	public void saveKeyDist(KeyDist keyDist) {
		// Plain insert; a null argument does nothing.
		if (keyDist != null) {
			ContentValues values = new ContentValues();
			values.put("id", keyDist.getId());
			values.put("authOperNo", keyDist.getAuthOperNo());
			values.put("keyNo", keyDist.getKeyNo());
			values.put("companyNo", keyDist.getCompanyNo());
			values.put("treeNo", keyDist.getTreeNo());
			try {
				database.insert("KeyDist", null, values);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes only the authorization and allocation fields of the inner order, found by uid; a null
	 * allocatState becomes 0 as in fillWorkSheelValues. Returns true whether or not a row matched.
	 */
	public boolean updateWorkSheelAuth(WorkSheel2 ws) {
		ContentValues values = new ContentValues();
		values.put("authResult", ws.getWorkSheel().getAuthResult());
		values.put("endTime", StringUtils2.formatDateTime(ws.getWorkSheel().getEndtime()));
		values.put("firstAuthState", ws.getWorkSheel().getFirstAuthState());
		values.put("firstAuthTime",
				StringUtils2.formatDateTime(ws.getWorkSheel().getFirstAuthTime()));
		values.put("allocatState", ws.getWorkSheel().getAllocatState() == null ? (short) 0 : ws.getWorkSheel().getAllocatState());
		values.put("allocatTime", StringUtils2.formatDateTime(ws.getWorkSheel().getAllocatTime()));
		database.update("WorkSheel", values, "uid=?",
				new String[] { ws.getWorkSheel().getUid() });
		return true;
	}

	/**
	 * 清除所有数据，并取消所有计时器
	 */
	public void clearAllAndCancelTimers() {
		// Runs clearAll, then empties the tables it leaves, UserPic, TaskNotification and
		// AuthNotification, before broadcasting the cancel action.
		clearAll();
		clearUserPic();
		clearTaskNotification();
		clearAuthNotification();

		// Receivers must register for this exact action string; the broadcast goes through the
		// application's global context.
		Intent intent = new Intent("www.quaroren.com.cancel_all_timers_broadcast ");
		Context context = ZimaApplication.getGlobalContext();
		context.sendBroadcast(intent);
	}

	/**
	 * Public mapper shared by both DeviceType lookups; fills the public fields directly, kbnum
	 * included.
	 */
	public void readDeviceType(Cursor cursor, DeviceType deviceType) {
		deviceType.type = cursor.getInt(cursor.getColumnIndex("type"));
		deviceType.typeName = cursor.getString(cursor
				.getColumnIndex("typeName"));
		deviceType.kbnum = cursor.getInt(cursor.getColumnIndex("kbnum"));
		deviceType.bleLock = (short) cursor
				.getInt(cursor.getColumnIndex("bleLock"));
		deviceType.powermodal = cursor.getInt(cursor.getColumnIndex("powermodal"));
		deviceType.sensormodal = cursor.getInt(cursor.getColumnIndex("sensormodal"));
		deviceType.configmodal = cursor.getInt(cursor.getColumnIndex("configmodal"));
		deviceType.prover = cursor.getString(cursor
				.getColumnIndex("prover"));
		deviceType.updatemodal = cursor.getInt(cursor.getColumnIndex("updatemodal"));
		deviceType.modal = cursor.getString(cursor
				.getColumnIndex("modal"));
		deviceType.blePower = cursor.getInt(cursor.getColumnIndex("blePower"));
		deviceType.bleInt = cursor.getInt(cursor.getColumnIndex("bleInt"));
		deviceType.sensorLevel = cursor.getInt(cursor.getColumnIndex("sensorLevel"));
	}

	/** 按sheeluid和itemId查询故障项目
	 */
	public TroubleItem getTroubleItem(TroubleItem troubleItem) {
		// Looks in TroubleItem1 by sheeluid and itemId, first row only; null for a null probe or
		// no match.
		if (troubleItem == null) return null;
		TroubleItem tmp = null;
		Cursor cursor = database.query("TroubleItem1", null,
				"sheeluid =? and itemId=?", new String[]{troubleItem.getSheeluid(),
						String.valueOf(troubleItem.getItemId())}, null, null, null);
		if (cursor.moveToFirst()) {
			tmp = new TroubleItem();
			tmp.setId(cursor.getInt(cursor.getColumnIndex("id")));
			tmp.setItemId(cursor.getInt(cursor.getColumnIndex("itemId")));
			tmp.setItemIndex(cursor.getInt(cursor
					.getColumnIndex("itemIndex")));
			tmp.setItemType(cursor.getShort(cursor
					.getColumnIndex("itemType")));
			tmp.setItemTitle(cursor.getString(cursor
					.getColumnIndex("itemTitle")));
			tmp.setItemDetail(cursor.getString(cursor
					.getColumnIndex("itemDetail")));
			tmp.setCompanyNo(cursor.getString(cursor
					.getColumnIndex("companyNo")));
			tmp.setRemark(cursor.getString(cursor
					.getColumnIndex("remark")));
			tmp.setSheeluid(cursor.getString(cursor
					.getColumnIndex("sheeluid")));
			tmp.setStatus(cursor.getShort(cursor
					.getColumnIndex("status")));

			tmp.setLatIn(cursor.getDouble(cursor
					.getColumnIndex("latIn")));
			tmp.setLngIn(cursor.getDouble(cursor
					.getColumnIndex("lngIn")));
			tmp.setCapTimeIn(parseTime(cursor.getString(cursor
					.getColumnIndex("capTimeIn"))));
			tmp.setUploadIn(cursor.getShort(cursor
					.getColumnIndex("uploadIn")));
			tmp.setPathIn(cursor.getString(cursor
					.getColumnIndex("pathIn")));

			tmp.setLatOut(cursor.getDouble(cursor
					.getColumnIndex("latOut")));
			tmp.setLngOut(cursor.getDouble(cursor
					.getColumnIndex("lngOut")));
			tmp.setCapTimeOut(parseTime(cursor.getString(cursor
					.getColumnIndex("capTimeOut"))));
			tmp.setUploadOut(cursor.getShort(cursor
					.getColumnIndex("uploadOut")));
			tmp.setPathOut(cursor.getString(cursor
					.getColumnIndex("pathOut")));

			// Only a stored 1 reads as true; any other number reads as false.
			tmp.setOk(cursor.getShort(cursor.getColumnIndex("ok")) == 1);
			tmp.setSel(cursor.getShort(cursor.getColumnIndex("sel")) == 1);
		} else {
			tmp = null;
		}
		cursor.close();
		return tmp;
	}

	/**
	 * 保存keySynLog到数据库
	 */
	public void saveKeySynLog(KeySynLog2 synLog) {
		// Update on operatorNo, keyId and afterTime first; insert the full row only when nothing
		// matched.
		if (synLog != null) {
			if(updateKeySynLog(synLog) > 0){
					return;
			}
			ContentValues values = new ContentValues();
			values.put("id", synLog.getId());
			values.put("companyNo", synLog.getCompanyNo());
			values.put("operatorNo", synLog.getOperatorNo());
			values.put("keyNo", synLog.getKeyNo());
			values.put("keyId", synLog.getKeyId());
			values.put("beforeTime", StringUtils2.formatDateTime(synLog.getBeforeTime()));
			values.put("afterTime", StringUtils2.formatDateTime(synLog.getAfterTime()));
			values.put("keyModal", synLog.getKeyModal());
			values.put("keyVer", synLog.getKeyVer());
			values.put("state", synLog.getState());
			database.insert("KeySynLog", null, values);
		}
	}

	/**
	 * 更新Token到数据库
	 */
	public boolean updateToken(Token token) {
		// Has no where clause, so every Token row is overwritten with these values; true unless
		// the argument is null.
		ContentValues values = new ContentValues();
		if (token == null)
			return false;
		values.put("operatorNo", token.getOperatorNo());
		values.put("token", token.getToken());
		values.put("deviceType", token.getDeviceType());
		values.put("isUpload", token.getIsUpload());
		database.update("Token", values, null, null);
		return true;
	}

	/**
	 * 删除授权锁板号
	 */
	public void clearAuthLockNKey() {
		// Removes every AuthLockNKey row.
		database.delete("AuthLockNKey", null, null);
	}

	/** 按sheeluid查询故障项目
	 */
	public List<TroubleItem> getTroubleItems(String sheeluid) {
		// TroubleItem1 rows for one order, sorted by itemIndex.
		TroubleItem tmp = null;
		List<TroubleItem> lst = new ArrayList<TroubleItem>();
		Cursor cursor = database.query("TroubleItem1", null,
				"sheeluid =?", new String[]{sheeluid},null,null, "itemIndex");
		if (cursor.moveToFirst()) {
			do {
				tmp = new TroubleItem();
				tmp.setId(cursor.getInt(cursor.getColumnIndex("id")));
				tmp.setItemId(cursor.getInt(cursor.getColumnIndex("itemId")));
				tmp.setItemIndex(cursor.getInt(cursor
						.getColumnIndex("itemIndex")));
				tmp.setItemType(cursor.getShort(cursor
						.getColumnIndex("itemType")));
				tmp.setItemTitle(cursor.getString(cursor
						.getColumnIndex("itemTitle")));
				tmp.setItemDetail(cursor.getString(cursor
						.getColumnIndex("itemDetail")));
				tmp.setCompanyNo(cursor.getString(cursor
						.getColumnIndex("companyNo")));
				tmp.setRemark(cursor.getString(cursor
						.getColumnIndex("remark")));
				tmp.setSheeluid(cursor.getString(cursor
						.getColumnIndex("sheeluid")));
				tmp.setStatus(cursor.getShort(cursor
						.getColumnIndex("status")));

				tmp.setLatIn(cursor.getDouble(cursor
						.getColumnIndex("latIn")));
				tmp.setLngIn(cursor.getDouble(cursor
						.getColumnIndex("lngIn")));
				tmp.setCapTimeIn(parseTime(cursor.getString(cursor
						.getColumnIndex("capTimeIn"))));
				tmp.setUploadIn(cursor.getShort(cursor
						.getColumnIndex("uploadIn")));
				tmp.setPathIn(cursor.getString(cursor
						.getColumnIndex("pathIn")));

				tmp.setLatOut(cursor.getDouble(cursor
						.getColumnIndex("latOut")));
				tmp.setLngOut(cursor.getDouble(cursor
						.getColumnIndex("lngOut")));
				tmp.setCapTimeOut(parseTime(cursor.getString(cursor
						.getColumnIndex("capTimeOut"))));
				tmp.setUploadOut(cursor.getShort(cursor
						.getColumnIndex("uploadOut")));
				tmp.setPathOut(cursor.getString(cursor
						.getColumnIndex("pathOut")));

				tmp.setOk(cursor.getShort(cursor.getColumnIndex("ok")) == 1);
				tmp.setSel(cursor.getShort(cursor.getColumnIndex("sel")) == 1);
				lst.add(tmp);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lst;
	}

	/**
	 * 保存KeyboardPwd到数据库
	 */
	public void insertKeyboardPwd(KeyboardPwd keyboardPwd) {
		// Full insert including id and both flags; saveKeyboardPwdIfNew calls it only after
		// updateKeyboardPwdBasic found no row with that id.
		if (keyboardPwd == null)
			return;
		ContentValues values = new ContentValues();
		values.put("id", keyboardPwd.id);
		values.put("lockId", keyboardPwd.lockId);
		values.put("keyNum", keyboardPwd.keyNum);
		values.put("pwd", keyboardPwd.pwd);
		values.put("downFlag", keyboardPwd.downFlag);
		values.put("downTime", formatTime(keyboardPwd.downTime));
		values.put("upFlag", keyboardPwd.upFlag);

		database.insert("KeyboardPwd", null, values);
	}

	/**
	 * 更新TroubleItem到数据库
	 */
	public int updateTroubleItem1(TroubleItem troubleItem) {
		// Rewrites the whole TroubleItem1 row keyed by sheeluid, itemDetail and itemId and returns
		// the count; insertTroubleItem1 checks for null before calling it.
		ContentValues values = new ContentValues();
		values.put("id", troubleItem.getId());
		values.put("itemId", troubleItem.getItemId());
		values.put("itemIndex", troubleItem.getItemIndex());
		values.put("itemType", troubleItem.getItemType());
		values.put("itemTitle", troubleItem.getItemTitle());
		values.put("itemDetail", troubleItem.getItemDetail());
		values.put("companyNo", troubleItem.getCompanyNo());
		values.put("remark", troubleItem.getRemark());
		values.put("sheeluid", troubleItem.getSheeluid());
		values.put("status", troubleItem.getStatus());
		values.put("latIn", troubleItem.getLatIn());
		values.put("lngIn", troubleItem.getLngIn());
		values.put("capTimeIn", formatTime(troubleItem.getCapTimeIn()));
		values.put("uploadIn", troubleItem.getUploadIn());
		values.put("pathIn", troubleItem.getPathIn());
		values.put("latOut", troubleItem.getLatOut());
		values.put("lngOut", troubleItem.getLngOut());
		values.put("capTimeOut", formatTime(troubleItem.getCapTimeOut()));
		values.put("uploadOut", troubleItem.getUploadOut());
		values.put("pathOut", troubleItem.getPathOut());
		values.put("ok", troubleItem.isOk() ? 1 : 0);
		values.put("sel", troubleItem.isSel() ? 1 : 0);
		int n = database.update("TroubleItem1", values,
				"sheeluid=? and itemDetail=? and itemId=?",
				new String[]{troubleItem.getSheeluid(),troubleItem.getItemDetail(),
						String.valueOf(troubleItem.getItemId())});
		return n;

	}

	/**
	 * 删除授权通知
	 */
	public boolean deleteAuthNotification(AuthNotification authNotification) {
		// Same four-part key as updateAuthNotification; false only when delete throws, for example
		// on a null argument.
		try {
			database.delete("AuthNotification",
					"operatorNo=? and deviceNo=? and startTime=? and endTime=?",
					new String[] {
							authNotification.getOperatorNo(),
							authNotification.getDeviceNo(),
							formatTime(authNotification.getStartTime()),
							formatTime(authNotification.getEndTime()) });
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Template rows from TroubleItem, sorted by itemIndex, with the template columns only.
	 */
	public List<TroubleItem> getTroubleItemsAll() {
		TroubleItem troubleItem = null;
		List<TroubleItem> lstTroubleItems = new ArrayList<TroubleItem>();
		Cursor cursor = database.query("TroubleItem", null, null, null, null,
				null,
				"itemIndex");
		if (cursor.moveToFirst()) {
			do {
				troubleItem = new TroubleItem();
				troubleItem.setId(cursor.getInt(cursor.getColumnIndex("id")));
				troubleItem
						.setItemId(cursor.getInt(cursor.getColumnIndex("itemId")));
				troubleItem.setItemIndex(cursor.getInt(cursor
						.getColumnIndex("itemIndex")));
				troubleItem.setItemType(cursor.getShort(cursor
						.getColumnIndex("itemType")));
				troubleItem.setItemTitle(cursor.getString(cursor
						.getColumnIndex("itemTitle")));
				troubleItem.setItemDetail(cursor.getString(cursor
						.getColumnIndex("itemDetail")));
				troubleItem.setCompanyNo(cursor.getString(cursor
						.getColumnIndex("companyNo")));
				lstTroubleItems.add(troubleItem);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lstTroubleItems;
	}

	/**
	 * 保存LockAuth到数据库
	 */
	public void saveLockAuth(LockAuth lockAuth) {
		// Parsable stamp fields override authValue1 and authValue2 with formatted times;
		// getLockAuths derives the stamps back from that text.
		if (lockAuth != null) {
			ContentValues values = new ContentValues();
			values.put("lockId", lockAuth.getLockId());
			values.put("lockNo", lockAuth.getLockNo());
			values.put("operId", lockAuth.getOperId());
			values.put("authValue1", lockAuth.getAuthValue1());
			values.put("authValue2", lockAuth.getAuthValue2());
			values.put("state", lockAuth.getState());
			values.put("authType", lockAuth.getAuthType());
			values.put("times", lockAuth.getTimes());
			values.put("operTimes", lockAuth.getOperTimes());
			values.put("timesFlag", lockAuth.getTimesFlag());
			values.put("mac", lockAuth.mac);

			if (!StringUtils2.isEmpty(lockAuth.authValue1Stamp)) {
				try {
					long et = Long.parseLong(lockAuth.authValue1Stamp);
					// Example: authValue1Stamp "1700000000" becomes a Timestamp of 1700000000000
					// ms, then text; a non-numeric stamp keeps getAuthValue1.
					values.put("authValue1", StringUtils2.formatDateTime(new Timestamp(et * 1000L)));
				} catch (Exception ex) {
				}
			}
			if (!StringUtils2.isEmpty(lockAuth.authValue2Stamp)) {
				try {
					long et = Long.parseLong(lockAuth.authValue2Stamp);
					values.put("authValue2", StringUtils2.formatDateTime(new Timestamp(et * 1000L)));
				} catch (Exception ex) {
				}
			}
			try {
				database.insert("LockAuth", null, values);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 按字段更新TroubleItem
	 */
	public int updateTroubleItemField(TroubleItem troubleItem, String field) {
		// Same shape as updateInspectItemField but switching on the name directly. "pathIn" and
		// "pathOut" write a whole capture side (location, time, upload flag, path); the upload,
		// remark, ok and sel names write one column; anything else writes every column. Null or
		// empty field, or a null item, returns 0.
		ContentValues values = new ContentValues();
		if (field == null || field.isEmpty())
			return 0;
		if (troubleItem == null)
			return 0;

		switch (field) {
			case "pathIn":
				values.put("latIn", troubleItem.getLatIn());
				values.put("lngIn", troubleItem.getLngIn());
				values.put("capTimeIn", formatTime(troubleItem.getCapTimeIn()));
				values.put("uploadIn", troubleItem.getUploadIn());
				values.put("pathIn", troubleItem.getPathIn());
				break;
			case "uploadIn":
				values.put("uploadIn", troubleItem.getUploadIn());
				break;
			case "pathOut":
				values.put("latOut", troubleItem.getLatOut());
				values.put("lngOut", troubleItem.getLngOut());
				values.put("capTimeOut", formatTime(troubleItem.getCapTimeOut()));
				values.put("uploadOut", troubleItem.getUploadOut());
				values.put("pathOut", troubleItem.getPathOut());
				break;
			case "uploadOut":
				values.put("uploadOut", troubleItem.getUploadOut());
				break;
			case "remark":
				values.put("remark", troubleItem.getRemark());
				break;
			case "ok":
				values.put("ok", troubleItem.isOk() ? 1 : 0);
				break;
			case "sel":
				values.put("sel", troubleItem.isSel() ? 1 : 0);
				break;
			default:
				values.put("id", troubleItem.getId());
				values.put("itemId", troubleItem.getItemId());
				values.put("itemIndex", troubleItem.getItemIndex());
				values.put("itemType", troubleItem.getItemType());
				values.put("itemTitle", troubleItem.getItemTitle());
				values.put("itemDetail", troubleItem.getItemDetail());
				values.put("companyNo", troubleItem.getCompanyNo());
				values.put("remark", troubleItem.getRemark());
				values.put("sheeluid", troubleItem.getSheeluid());
				values.put("status", troubleItem.getStatus());
				values.put("latIn", troubleItem.getLatIn());
				values.put("lngIn", troubleItem.getLngIn());
				values.put("capTimeIn", formatTime(troubleItem.getCapTimeIn()));
				values.put("uploadIn", troubleItem.getUploadIn());
				values.put("pathIn", troubleItem.getPathIn());
				values.put("latOut", troubleItem.getLatOut());
				values.put("lngOut", troubleItem.getLngOut());
				values.put("capTimeOut", formatTime(troubleItem.getCapTimeOut()));
				values.put("uploadOut", troubleItem.getUploadOut());
				values.put("pathOut", troubleItem.getPathOut());
				values.put("ok", troubleItem.isOk() ? 1 : 0);
				values.put("sel", troubleItem.isSel() ? 1 : 0);
				break;
		}
		// Key is sheeluid, itemDetail and itemId, the same as updateTroubleItem1.
		int n = database.update("TroubleItem1", values,
				"sheeluid=? and itemDetail=? and itemId=?", new String[] {
						troubleItem.getSheeluid(), troubleItem.getItemDetail(),
						String.valueOf(troubleItem.getItemId()) });
		return n;
	}

	// 删除授权通知
	public boolean clearAuthNotification() {
		// Returns false only when delete throws.
		try {
			database.delete("AuthNotification", null, null);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	/** 按手机号查询操作员
	 */
	public Operator getOperatorByPhone(String phone) {
		// A null phone returns null; otherwise the first row mapped by readOperator.
		if(phone == null) return null;
		Operator operator = null;
		Cursor cursor = database.query("Operator", null, "phone = ?",
				new String[]{phone}, null, null, null);
		if (cursor.moveToFirst()) {
			operator = new Operator();
			readOperator(operator, cursor);
			cursor.close();
			return operator;
		}
		cursor.close();
		return null;
	}

	/**
	 * Shared mapper for the three operator queries; funcList is left unset.
	 */
	private void readOperator(Operator operator, Cursor cursor) {
		operator.setState(cursor.getShort(cursor
				.getColumnIndex("state")));
		operator.setType(cursor.getShort(cursor
				.getColumnIndex("type")));
		operator.setPwd(cursor.getString(cursor.getColumnIndex("pwd")));
		operator.setPhone(cursor.getString(cursor
				.getColumnIndex("phone")));
		operator.setIdno(cursor.getString(cursor.getColumnIndex("idno")));
		operator.setPassport(cursor.getString(cursor
				.getColumnIndex("passport")));
		operator.setOperatorNo(cursor.getString(cursor
				.getColumnIndex("operatorNo")));
		operator.setOperatorName(cursor.getString(cursor
				.getColumnIndex("operatorName")));
		operator.setCompanyNo(cursor.getString(cursor
				.getColumnIndex("companyNo")));
		operator.setSex(cursor.getShort(cursor.getColumnIndex("sex")));
		operator.setOperatorId(cursor.getInt(cursor
				.getColumnIndex("operatorId")));
		operator.setVendor(cursor.getString(cursor
				.getColumnIndex("vendor")));
		operator.setEmail(cursor.getString(cursor
				.getColumnIndex("email")));
		operator.setVendorName(cursor.getString(cursor
				.getColumnIndex("vendorName")));
		operator.setPhoneSerial(cursor.getString(cursor
				.getColumnIndex("phoneSerial")));
	}

	/**
	 * 保存LoginUser到数据库
	 */
	public void insertLoginUser(LoginUser loginUser) {
		// Unlike saveLoginUser there is no update attempt: the table is always emptied and this
		// user inserted with all fields.
		if (loginUser != null) {
			clearLoginUser();
			ContentValues values = new ContentValues();
			values.put("phone", loginUser.getPhone());
			values.put("time", StringUtils2.formatDateTime(loginUser.getTime()));
			values.put("operatorName", loginUser.getOperatorName());
			values.put("companyNo", loginUser.getCompanyNo());
			values.put("operatorId", loginUser.getOperatorId());
			values.put("operatorNo", loginUser.getOperatorNo());
			values.put("pas", loginUser.getPas());
			values.put("type", loginUser.getType());
			values.put("pubkey", loginUser.getPubKey());
			database.insert("LoginUser", null, values);
		}
	}

	/**
	 * 更新workSheel到数据库
	 */
	public boolean updateWorkSheel(WorkSheel workSheel) {
		// Writes every field from fillWorkSheelValues to the row with this uid; a null order or
		// uid throws inside the try and yields false, which saveWorkSheel treats as not found.
		try {
			ContentValues values = new ContentValues();
			fillWorkSheelValues(workSheel, values);

			int n = database.update("WorkSheel", values, "uid=?",
					new String[]{workSheel.getUid()});
			return n != 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// 删除Carrier列表
	public boolean clearCarrier() {
		// Removes every Carrier row; always returns true.
		database.delete("Carrier", null, null);
		return true;
	}

	/** 查询授权锁板号
	 */
	public List<LockNKey> getAuthLockNKeys() {
		// All AuthLockNKey rows in table order.
		LockNKey lockNKey = null;
		List<LockNKey> lst = new ArrayList<LockNKey>();
		Cursor cursor = database.query("AuthLockNKey", null, null, null, null,
				null, null);
		if (cursor.moveToFirst()) {
			do {
				lockNKey = new LockNKey();
				lockNKey.setLockId(cursor.getString(cursor
						.getColumnIndex("lockId")));
				lockNKey.setLockNKey(cursor.getString(cursor
						.getColumnIndex("lockNKey")));
				lst.add(lockNKey);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lst;
	}

	/** 按工号查询操作员
	 */
	public Operator getOperatorByNo(String operatorNo) {
		// A null number returns null; otherwise the first row mapped by readOperator.
		if(operatorNo == null) return null;
		Operator operator = null;
		Cursor cursor = database.query("Operator", null, "operatorNo = ?",
				new String[]{operatorNo}, null, null, null);
		if (cursor.moveToFirst()) {
			operator = new Operator();
			readOperator(operator, cursor);
			cursor.close();
			return operator;
		}
		cursor.close();
		return null;
	}

	/**
	 * 保存LoginUser缓存到数据库
	 */
	public void saveLoginUserCache(LoginUser loginUser) {
		// Deleting by phone and url first keeps one cache row per pair.
		if (loginUser != null) {
			deleteLoginUserCache(loginUser.getPhone(), loginUser.getUrl());
			ContentValues values = new ContentValues();
			values.put("phone", loginUser.getPhone());
			values.put("time", StringUtils2.formatDateTime(loginUser.getTime()));
			values.put("operatorName", loginUser.getOperatorName());
			values.put("companyNo", loginUser.getCompanyNo());
			values.put("operatorId", loginUser.getOperatorId());
			values.put("operatorNo", loginUser.getOperatorNo());
			values.put("pas", loginUser.getPas());
			values.put("type", loginUser.getType());
			values.put("pubkey", loginUser.getPubKey());
			values.put("url", loginUser.getUrl());
			database.insert("LoginUserCache", null, values);
		}
	}

	/**
	 * 更新WorkSheelTemp到数据库
	 */
	public boolean updateWorkSheelTemp(WorkSheelTemp workSheelTemp) {
		// Only hintShow changes. The "" + uid concatenation turns a null uid into the text "null".
		ContentValues values = new ContentValues();
		if (workSheelTemp == null)
			return false;
		values.put("hintShow", workSheelTemp.getHintShow());

		int n = database.update("WorkSheelTemp", values, "uid=?",
				new String[] { "" + workSheelTemp.getUid() });
		return n > 0;
	}

	// 删除Company列表
	public void clearCompany() {
		// Removes every Company row.
		database.delete("Company", null, null);
	}

	/** 查询AuthNotification列表
	 */
	public List<AuthNotification> getAuthNotifications() {
		// All notifications, with the three times parsed back from text.
		AuthNotification authNotification = null;
		List<AuthNotification> lstAuthNotifications = new ArrayList<AuthNotification>();
		Cursor cursor = database.query("AuthNotification", null,
				null, null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				authNotification = new AuthNotification();
				authNotification.setOperatorNo(cursor.getString(cursor
						.getColumnIndex("operatorNo")));
				authNotification.setDeviceNo(cursor.getString(cursor
						.getColumnIndex("deviceNo")));
				authNotification.setNotifyTIme(parseTime(cursor
						.getString(cursor.getColumnIndex("notifyTIme"))));
				authNotification.setStartTime(parseTime(cursor
						.getString(cursor.getColumnIndex("startTime"))));
				authNotification.setEndTime(parseTime(cursor
						.getString(cursor.getColumnIndex("endTime"))));
				authNotification.setType(cursor.getInt(cursor
						.getColumnIndex("type")));
				lstAuthNotifications.add(authNotification);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lstAuthNotifications;
	}

	/* 查询非LZ250的UserPic
	 */
	public AddTaskPicData getUserPic() {
		// First UserPic row whose pid differs from the literal getLzUserPic looks for.
		return queryUserPic(false);
	}

	/**
	 * Plain insert; a log saved with state 0 is what getPendingOperateLogs later returns.
	 */
	public void saveOperateLog(LogInfo log) {
		if (log != null) {
			ContentValues values = new ContentValues();
			values.put("lockId", log.getLockId());
			values.put("lockNo", log.getLockNo());
			values.put("operatorNo", log.getOperatorNo());
			values.put("operTime", StringUtils2.formatDateTime(log.getOperTime()));
			values.put("operType", log.getOperType());
			values.put("reason", log.getReason());
			values.put("state", log.getState());
			values.put("operatorId", log.getOperatorId());
			values.put("openType", log.getOpenType());
			values.put("keyId", log.getKeyId());
			values.put("lng", log.getLng());
			values.put("lat", log.getLat());
			values.put("alt", log.getAlt());
			values.put("uploadTime", StringUtils2.formatDateTime(log.getUploadTime()));
			values.put("battery", log.getBattery());
			database.insert("OperateLog", null, values);
		}
	}

	/**
	 * Scans UserPic rows in table order and returns the first whose pid comparison result equals
	 * isLZ250. Null text columns become empty strings. A row whose image blob is null ends the
	 * scan with null at once.
	 */
	private AddTaskPicData queryUserPic(boolean isLZ250) {
		AddTaskPicData addTaskPicData = null;
		Cursor cursor = database.query("UserPic", null, null, null, null, null,null);
		if(cursor != null) {
			if (cursor.moveToFirst()) {
				do{
					addTaskPicData = new AddTaskPicData();
					String pic_name = cursor.getString(cursor.getColumnIndex("pic_name"));
					String phone = cursor.getString(cursor.getColumnIndex("phone"));
					String pid = cursor.getString(cursor.getColumnIndex("pid"));
					String img_path = cursor.getString(cursor.getColumnIndex("img_path"));
					byte[] img = cursor.getBlob(cursor.getColumnIndex("img"));
					if (pic_name == null) pic_name = "";
					if (phone == null) phone = "";
					if (pid == null) pid = "";
					if (img_path == null) img_path = "";
					if (img == null) {
						return null;
					}
					addTaskPicData.setPic_name(pic_name);
					addTaskPicData.setPhone(phone);
					addTaskPicData.setPid(pid);
					addTaskPicData.setImg_path(img_path);
					addTaskPicData.setImg(img);

					// Example: isLZ250 false and pid "" give false == false, so that row is
					// returned.
					if (StringUtils2.isStringEqual(pid, "LZ250") == isLZ250){
						cursor.close();
						return addTaskPicData;
					}
				}while (cursor.moveToNext());
			}
			cursor.close();
		}
		return null;
	}

	/**
	 * 删除配置参数
	 */
	public void clearConfig() {
		// Removes every Config row.
		database.delete("Config", null, null);
	}

	/**
	 * All LockAuth rows, each with seconds stamps derived from its time text.
	 */
	public List<LockAuth> getLockAuths() {
		LockAuth lockAuth = null;
		List<LockAuth> lstLockAuths = new ArrayList<LockAuth>();
		Cursor cursor = database.query("LockAuth", null, null, null, null,
				null, null);
		if (cursor.moveToFirst()) {
			do {
				lockAuth = new LockAuth();
				lockAuth.setLockId(cursor.getString(cursor
						.getColumnIndex("lockId")));
				lockAuth.setLockNo(cursor.getString(cursor
						.getColumnIndex("lockNo")));
				lockAuth.setOperId(cursor.getString(cursor
						.getColumnIndex("operId")));
				lockAuth.setAuthValue1(cursor.getString(cursor
						.getColumnIndex("authValue1")));
				lockAuth.setAuthValue2(cursor.getString(cursor
						.getColumnIndex("authValue2")));
				lockAuth.setState(cursor.getInt(cursor.getColumnIndex("state")));
				lockAuth.setAuthType(cursor.getInt(cursor
						.getColumnIndex("authType")));
				lockAuth.setTimes(cursor.getInt(cursor
						.getColumnIndex("times")));
				lockAuth.setOperTimes(cursor.getInt(cursor
						.getColumnIndex("operTimes")));
				lockAuth.setTimesFlag(cursor.getInt(cursor
						.getColumnIndex("timesFlag")));
				lockAuth.mac = cursor.getString(cursor
						.getColumnIndex("mac"));

				// Stamps are set only when the stored text parses, so unparsable rows keep the
				// entity's default stamps.
				Timestamp tm = StringUtils2.parseTimestamp(lockAuth.authValue1);
				if (tm != null) {
					lockAuth.authValue1Stamp = StringUtils2.timestampToSeconds(tm);
				}
				tm = StringUtils2.parseTimestamp(lockAuth.authValue2);
				if (tm != null) {
					lockAuth.authValue2Stamp = StringUtils2.timestampToSeconds(tm);
				}

				lstLockAuths.add(lockAuth);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lstLockAuths;
	}

	/**
	 * 保存NewNKey到数据库
	 */
	public void saveNewNKey(NewNKey nKey) {
		// Plain insert; several rows per lock can build up, and getNewNKey picks the one with the
		// latest time text.
		if (nKey != null) {
			ContentValues values = new ContentValues();
			values.put("lockId", nKey.getLockId());
			values.put("newNKey", nKey.getNewNKey());
			values.put("time", StringUtils2.formatDateTime(nKey.getTime()));
			database.insert("NewNKey", null, values);
		}
	}

	/**
	 * 删除设备列表
	 */
	public void clearDevice() {
		// Removes every Device row.
		database.delete("Device", null, null);
	}

	/**
	 * 查询开关锁板号
	 */
	public List<LockNKey> getShellLockNKeys() {
		// All ShellLockNKey rows in table order.
		LockNKey lockNKey = null;
		List<LockNKey> lst = new ArrayList<LockNKey>();
		Cursor cursor = database.query("ShellLockNKey", null, null, null, null,
				null, null);
		if (cursor.moveToFirst()) {
			do {
				lockNKey = new LockNKey();
				lockNKey.setLockId(cursor.getString(cursor
						.getColumnIndex("lockId")));
				lockNKey.setLockNKey(cursor.getString(cursor
						.getColumnIndex("lockNKey")));
				lst.add(lockNKey);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lst;
	}

	/**
	 * First row only, or null; saveVerInfo keeps the table to one row.
	 */
	public VerInfo getVerInfo() {
		VerInfo verInfo = null;
		Cursor cursor = database.query("VerInfo", null,
				null, null, null, null, null);
		if (cursor.moveToFirst()) {
			verInfo = new VerInfo();
			verInfo.setVerType(cursor.getInt(cursor.getColumnIndex("verType")));
			verInfo.setNowVer(cursor.getInt(cursor.getColumnIndex("nowVer")));
			verInfo.setMinVer(cursor.getInt(cursor.getColumnIndex("minVer")));
			verInfo.setMaxVer(cursor.getInt(cursor.getColumnIndex("maxVer")));
			verInfo.setAppVer(cursor.getInt(cursor.getColumnIndex("appVer")));
			verInfo.setAppMinVer(cursor.getInt(cursor
					.getColumnIndex("appMinVer")));
			verInfo.setUpdateUrl(cursor.getString(cursor
					.getColumnIndex("updateUrl")));
			verInfo.setVerDetail(cursor.getString(cursor
					.getColumnIndex("verDetail")));

			cursor.close();
			return verInfo;
		}
		cursor.close();
		return null;
	}

	/**
	 * 保存OperDist到数据库
	 */
	public void saveOperDist(OperDist operDist) {
		// Plain insert; a null argument does nothing.
		if (operDist != null) {
			ContentValues values = new ContentValues();
			values.put("id", operDist.getId());
			values.put("authOperNo", operDist.getAuthOperNo());
			values.put("operatorNo", operDist.getOperatorNo());
			values.put("companyNo", operDist.getCompanyNo());
			values.put("treeNo", operDist.getTreeNo());
			try {
				database.insert("OperDist", null, values);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true even if delete throws.
	 */
	public boolean clearDeviceType() {
		try {
			database.delete("DeviceType", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/** 按keyMac查询bleKey
	 */
	public BleKey getBleKey(String keyMac) {
		// A null keyMac returns null; otherwise the first matching row, or null.
		if (keyMac == null) {
			return null;
		}
		BleKey bleKey = null;
		Cursor cursor = database.query("BleKey", null,
				"keyMac = ?", new String[]{keyMac}, null, null, null);
		if (cursor.moveToFirst()) {
			bleKey = new BleKey();
			bleKey.setKeyMac(cursor.getString(cursor
					.getColumnIndex("keyMac")));
			bleKey.setKeyName(cursor.getString(cursor
					.getColumnIndex("keyName")));
			bleKey.setKeyId(cursor.getString(cursor
					.getColumnIndex("keyId")));
			cursor.close();
			return bleKey;
		}
		cursor.close();
		return null;
	}

	/** 按uid查询工单，包括图片和进场人员
	 */
	public WorkSheel getWorkSheel(String uid) {
		// Loads the order with its ImgFile and EntryWorker rows by the same uid; null when no row
		// exists.
		WorkSheel workSheel = null;
		Cursor cursor = database.query("WorkSheel", null, "uid = ?",
				new String[]{uid}, null, null, "applyTime ASC");
		if (cursor.moveToFirst()) {
			workSheel = new WorkSheel();
			if (readWorkSheel(workSheel, cursor)) {
				workSheel.setImgFiles(getImgFiles(workSheel.getUid()));
				workSheel.setWorkers(getEntryWorkers(workSheel.getUid()));
				cursor.close();
				return workSheel;
			}
		}
		cursor.close();
		return null;
	}

	/**
	 * Update on the key described at updateOperFailLog first; insert only when no row matched.
	 */
	public void saveOperFailLog(OperFailLog operFailLog) {
		if (operFailLog != null) {
			if(updateOperFailLog(operFailLog) > 0){
				return;
			}
			ContentValues values = new ContentValues();
			values.put("id", operFailLog.getId());
			values.put("operatorNo", operFailLog.getOperatorNo());
			values.put("deviceNo", operFailLog.getDeviceNo());
			values.put("deviceId", operFailLog.getDeviceId());
			values.put("keyId", operFailLog.getKeyId());
			values.put("operTime", StringUtils2.formatDateTime(operFailLog.getOperTime()));
			values.put("uploadTime", StringUtils2.formatDateTime(operFailLog.getUploadTime()));
			values.put("operType", operFailLog.getOperType());
			values.put("operReason", operFailLog.getOperReason());
			values.put("remark", operFailLog.getRemark());
			values.put("failtype", operFailLog.getFailtype());
			values.put("faildetail", operFailLog.getFaildetail());

			database.insert("OperFailLog", null, values);
		}
	}

	/**
	 * 删除进场人员
	 */
	public void clearEntryWorker() {
		// Removes every EntryWorker row; clearWorkSheel calls this too.
		database.delete("EntryWorker", null, null);
	}

	/** 按id查询Carrier名称
	 */
	public String getCarrierName(int id) {
		// Returns "" when no carrier has the id, and the stored name, possibly null, when one
		// does.
		String name = "";
		Cursor cursor = database.query("Carrier", null, "id=?",
				new String[]{"" + id}, null, null, null);
		if (cursor.moveToFirst()) {
			Carrier carrier = new Carrier();
			carrier.setName(cursor.getString(cursor.getColumnIndex("name")));
			cursor.close();
			return name = carrier.getName();
		}
		cursor.close();
		return name;
	}

	/** 按操作员和站点查询工单
	 */
	public List<WorkSheel> getWorkSheelsByOperatorAndStation(String operatorNo, String stationNo) {
		// Orders where the operator applied or is the worker at one station, oldest applyTime
		// first; getWorkSheelsByOperatorAndStationNo runs the same query.
		WorkSheel workSheel = null;
		List<WorkSheel> lstWorkSheels = new ArrayList<WorkSheel>();
		Cursor cursor = database.query("WorkSheel", null, "(applyOperNo = ? or workerNo=?)  and stationNo = ?",
				new String[]{operatorNo, operatorNo, stationNo}, null, null, "applyTime ASC");
		if (cursor.moveToFirst()) {
			do {
				workSheel = new WorkSheel();
				if (readWorkSheel(workSheel, cursor)) {
					lstWorkSheels.add(workSheel);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lstWorkSheels;
	}

	/**
	 * Plain insert into OperFuncAuth; getOperFuncAuths and getFuncLevel read it.
	 */
	public void saveOperFuncAuth(OperFuncAuth operFuncAuth) {
		if (operFuncAuth != null) {
			ContentValues values = new ContentValues();
			values.put("operatorNo", operFuncAuth.getOperatorNo());
			values.put("id", operFuncAuth.getId());
			values.put("funcType", operFuncAuth.getFuncType());
			values.put("funcLevel", operFuncAuth.getFuncLevel());
			values.put("funcValue", operFuncAuth.getFuncValue());
			database.insert("OperFuncAuth", null, values);
		}
	}

	// 删除节假日
	public boolean clearHoliday() {
		// Removes every Holiday row.
		database.delete("Holiday", null, null);
		return true;
	}

	/** 查询Carriers列表
	 */
	public List<Carrier> getCarriers() {
		// All carriers in table order.
		Carrier carrier = null;
		List<Carrier> lstCarriers = new ArrayList<Carrier>();
		Cursor cursor = database.query("Carrier", null,
				null, null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				carrier = new Carrier();
				carrier.setId(cursor.getInt(cursor.getColumnIndex("id")));
				carrier.setName(cursor.getString(cursor.getColumnIndex("name")));
				lstCarriers.add(carrier);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return lstCarriers;
	}

	/** 查询操作员authResult为1的工单
	 */
	public List<WorkSheel> getAuthorizedWorkSheels(String operatorNo) {
		// Same operator filter with authResult fixed to "1", oldest applyTime first.
		WorkSheel workSheel = null;
		List<WorkSheel> lstWorkSheels = new ArrayList<WorkSheel>();
		Cursor cursor = database.query("WorkSheel", null, "(applyOperNo = ? or workerNo=?) and  authResult = ?",
				new String[]{operatorNo, operatorNo, "1"}, null, null, "applyTime ASC");
		if (cursor.moveToFirst()) {
			do {
				workSheel = new WorkSheel();
				if (readWorkSheel(workSheel, cursor)) {
					lstWorkSheels.add(workSheel);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lstWorkSheels;
	}

	/**
	 * Plain insert into OperFuncAuth1; saveOperator calls it for each entry of funcList.
	 */
	public void saveOperFuncAuth1(OperFuncAuth operFuncAuth) {
		if (operFuncAuth != null) {
			ContentValues values = new ContentValues();
			values.put("operatorNo", operFuncAuth.getOperatorNo());
			values.put("id", operFuncAuth.getId());
			values.put("funcType", operFuncAuth.getFuncType());
			values.put("funcLevel", operFuncAuth.getFuncLevel());
			values.put("funcValue", operFuncAuth.getFuncValue());
			database.insert("OperFuncAuth1", null, values);
		}
	}

	/**
	 * 按sheeluid删除图片
	 */
	public void deleteImgFile(String sheeluid) {
		// Deletes from ImgFile1, the table saveImgFile writes, not the ImgFile table tied to work
		// orders.
		database.delete("ImgFile1", "sheeluid =?",
				new String[] { sheeluid });
	}

	/** 按公司号查询公司
	 */
	public Company getCompany(String companyNo) {
		// A null number returns null; otherwise the first Company row, or null.
		if(companyNo == null) return null;
		Company company = null;
		Cursor cursor = database.query("Company", null, "companyno = ?",
				new String[]{companyNo}, null, null, null);
		if (cursor.moveToFirst()) {
			company = new Company();
			company.setAddress(cursor.getString(cursor.getColumnIndex("address")));
			company.setType(cursor.getShort(cursor.getColumnIndex("type")));
			company.setCompanyno(cursor.getString(cursor.getColumnIndex("companyno")));
			company.setProvinceno(cursor.getString(cursor.getColumnIndex("provinceno")));
			company.setCityno(cursor.getString(cursor.getColumnIndex("cityno")));
			company.setCountyno(cursor.getString(cursor.getColumnIndex("countyno")));
			company.setContacts(cursor.getString(cursor.getColumnIndex("contacts")));
			company.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
			company.setCompanyshortname(cursor.getString(cursor.getColumnIndex("companyshortname")));
			company.setCompanyname(cursor.getString(cursor.getColumnIndex("companyname")));
			cursor.close();
			return company;
		}
		cursor.close();
		return null;
	}

	/** 按操作员和站点查询工单
	 */
	public List<WorkSheel> getWorkSheelsByOperatorAndStationNo(String operatorNo, String stationNo) {
		// Same query as getWorkSheelsByOperatorAndStation.
		WorkSheel workSheel = null;
		List<WorkSheel> lstWorkSheels = new ArrayList<WorkSheel>();
		Cursor cursor = database.query("WorkSheel", null, "(applyOperNo = ? or workerNo=?)and stationNo = ?",
				new String[]{operatorNo, operatorNo, stationNo}, null, null, "applyTime ASC");
		if (cursor.moveToFirst()) {
			do {
				workSheel = new WorkSheel();
				if (readWorkSheel(workSheel, cursor)) {
					lstWorkSheels.add(workSheel);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lstWorkSheels;
	}

	/**
	 * Each entry of funcList is inserted into OperFuncAuth1 before the operator row is upserted,
	 * on both the update and the insert path, so saving one operator twice inserts its rights
	 * twice unless clearOperator ran between. Goes through the static instance, which must be set.
	 */
	public void saveOperator(Operator operator) {
		if(operator != null){
			List<OperFuncAuth> funcList = operator.funcList;
			if(funcList != null){
				for (OperFuncAuth oper : funcList) {
					instance.saveOperFuncAuth1(oper);
				}
			}
		}
		// Update by phone; insert only when no row has that phone.
		if (updateOperator(operator)) {
			return;
		}
		if (operator != null) {
			ContentValues values = new ContentValues();
			values.put("state", operator.getState());
			values.put("type", operator.getType());
			values.put("pwd", operator.getPwd());
			values.put("phone", operator.getPhone());
			values.put("idno", operator.getIdno());
			values.put("passport", operator.getPassport());
			values.put("operatorNo", operator.getOperatorNo());
			values.put("operatorName", operator.getOperatorName());
			values.put("companyNo", operator.getCompanyNo());
			values.put("sex", operator.getSex());
			values.put("operatorId", operator.getOperatorId());
			values.put("email", operator.getEmail());
			values.put("vendor", operator.getVendor());
			values.put("vendorName", operator.getVendorName());
			values.put("phoneSerial", operator.getPhoneSerial());

			database.insert("Operator", null, values);
		}
	}

	// 删除图片
	public void clearImgFile() {
		// Empties ImgFile; ImgFile1 is untouched.
		database.delete("ImgFile", null, null);
	}

	/** 按configId查询Config
	 */
	public Config getConfig(String configId) {
		// A null id returns null. configId is bound as text though the column is read with getInt.
		if (configId == null) {
			return null;
		}
		Config config = null;
		Cursor cursor = database.query("Config", null,
				"configId = ?", new String[]{configId}, null, null, null);
		if (cursor.moveToFirst()) {
			config = new Config();
			config.setId(cursor.getInt(cursor.getColumnIndex("id")));
			config.setCompanyNo(cursor.getString(cursor.getColumnIndex("companyNo")));
			config.setConfigId(cursor.getInt(cursor.getColumnIndex("configId")));
			config.setValue(cursor.getString(cursor.getColumnIndex("value")));
			config.setUnitName(cursor.getString(cursor.getColumnIndex("unitName")));
			cursor.close();
			return config;
		}
		cursor.close();
		return null;
	}

	/** 按applyOperNo查询工单
	 */
	public List<WorkSheel> getWorkSheelsByOperator(String applyOperNo) {
		// Applicant or worker, oldest applyTime first.
		WorkSheel workSheel = null;
		List<WorkSheel> lstWorkSheels = new ArrayList<WorkSheel>();
		Cursor cursor = database.query("WorkSheel", null, "applyOperNo = ? or workerNo = ?",
				new String[]{applyOperNo, applyOperNo}, null, null, "applyTime ASC");
		if (cursor.moveToFirst()) {
			do {
				workSheel = new WorkSheel();
				if (readWorkSheel(workSheel, cursor)) {
					lstWorkSheels.add(workSheel);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lstWorkSheels;
	}

	/**
	 * Plain insert; getOperatorKey looks rows up by keyNo.
	 */
	public void saveOperatorKey(OperatorKey operatorKey) {
		if (operatorKey != null) {
			ContentValues values = new ContentValues();
			values.put("id", operatorKey.getId());
			values.put("companyNo", operatorKey.getCompanyNo());
			values.put("operatorNo", operatorKey.getKeyNo());
			values.put("keyNo", operatorKey.getKeyNo());
			values.put("keyComNo", operatorKey.getKeyComNo());

			try {
				database.insert("OperatorKey", null, values);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * type 99 removes every row for the lock whatever its type; any other value removes only that
	 * lock and type pair. Returns false only if delete throws.
	 */
	public boolean deleteInitOrResetNKey(String lockId, int type) {
		try {
			if (type == 99) {
				database.delete("InitOrResetLockNKey", "lockId=?",
						new String[] { lockId });
			} else {
				database.delete("InitOrResetLockNKey",
						"lockId=? and type=? ", new String[] { lockId,
								String.valueOf(type) });
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	/** 按deviceNo查询设备
	 */
	public Device getDevice(String deviceNo) {
		// A null or empty deviceNo returns null without a query.
		if(deviceNo == null || deviceNo.isEmpty()) return null;
		Device device = null;
		Cursor cursor = database.query("Device", null,
				"deviceNo = ?", new String[]{deviceNo}, null, null, null);
		if (cursor.moveToFirst()) {
			device = new Device();
			readDevice(cursor, device);
			cursor.close();
			return device;
		}
		cursor.close();
		return null;
	}

	/** 按名称和计划类型查询
	 */
	public WorkType getWorkType(String typeName, int planType) {
		// Loads the whole WorkType table and scans it, returning the first item with the same
		// planType and a typeName equal by isStringEqual; null when none.
		List<WorkType> lst = getWorkTypes();
		for (WorkType item : lst) {
			if (item.getPlanType() == planType && StringUtils2.isStringEqual(typeName, item.getTypeName())) {
				return item;
			}
		}
		return null;
	}

	/**
	 * 保存PhotoData到数据库
	 */
	public void savePhotoData(PhotoData photoData) {
		// Plain insert; updatePhotoData later rewrites rows whose imgIndex is 9999.
		if (photoData != null) {
			ContentValues values = new ContentValues();
			values.put("imgIndex", photoData.getImgIndex());
			values.put("path", photoData.getPath());
			values.put("uuid", photoData.getUuid());
			database.insert("PhotoData", null, values);
		}
	}

	/**
	 * Removes every InspectItem template row.
	 */
	public boolean clearInspectItem() {
		database.delete("InspectItem", null, null);
		return true;
	}

	/** 按deviceId查询设备
	 */
	public Device getDeviceById(String deviceId) {
		// A null id returns null; otherwise the first device, or null.
		if (deviceId == null) {
			return null;
		}
		Device device = null;

		Cursor cursor = database.query("Device", null, "deviceId = ?",
				new String[]{deviceId}, null, null, null);

		if (cursor.moveToFirst()) {
			device = new Device();
			readDevice(cursor, device);
			cursor.close();
			return device;
		}
		cursor.close();
		return null;
	}

	/** 按类型查询工种
	 */
	public WorkType getWorkTypeByType(String type) {
		// The clause spells the column "Type"; SQLite matches column names case-insensitively, so
		// this filters the type column.
		if (type == null) {
			return null;
		}
		WorkType workType = null;
		Cursor cursor = database.query("WorkType", null,
				"Type = ?", new String[]{type}, null, null, null);
		if (cursor.moveToFirst()) {
			workType = new WorkType();
			workType.setType(cursor.getShort(cursor.getColumnIndex("type")));
			workType.setPlanType(cursor.getShort(cursor.getColumnIndex("planType")));
			workType.setTypeName(cursor.getString(cursor
					.getColumnIndex("typeName")));

			cursor.close();
			return workType;
		}
		cursor.close();
		return null;
	}

	/**
	 * 保存ShellLockNKey到数据库
	 */
	public void saveShellLockNKey(LockNKey lockNKey) {
		// Plain insert; getShellLockNKey returns the first row for a lock.
		if (lockNKey != null) {
			ContentValues values = new ContentValues();
			values.put("lockId", lockNKey.getLockId());
			values.put("lockNKey", lockNKey.getLockNKey());
			try {
				database.insert("ShellLockNKey", null, values);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Removes every InspectItem1 result row.
	 */
	public boolean clearInspectItem1() {
		database.delete("InspectItem1", null, null);
		return true;
	}

	/** 按sheeluid查询共同开锁人
	 */
	public List<EntryWorker> getEntryWorkers(String sheeluid) {
		// EntryWorker rows for one order, in table order.
		EntryWorker entryWorker = null;
		List<EntryWorker> lstEntryWorkers = new ArrayList<EntryWorker>();

		Cursor cursor = database.query("EntryWorker", null,
				"sheeluid=?", new String[]{sheeluid}, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				entryWorker = new EntryWorker();
				entryWorker.setId(cursor.getInt(cursor.getColumnIndex("id")));
				entryWorker.setSheeluid(cursor.getString(cursor.getColumnIndex("sheeluid")));
				entryWorker.setWorkerindex(cursor.getInt(cursor.getColumnIndex("workerindex")));
				entryWorker.setWorkerId(cursor.getString(cursor.getColumnIndex("workerId")));
				entryWorker.setWorkerPhone(cursor.getString(cursor.getColumnIndex("workerPhone")));
				entryWorker.setWorkerName(cursor.getString(cursor.getColumnIndex("workerName")));
				entryWorker.setImgFile(cursor.getString(cursor.getColumnIndex("imgFile")));
				entryWorker.setOperatorNo(cursor.getString(cursor.getColumnIndex("operatorNo")));
				entryWorker.setOperTime(parseTime(cursor
						.getString(cursor.getColumnIndex("operTime"))));
				entryWorker.setOperType(cursor.getInt(cursor.getColumnIndex("operType")));
				entryWorker.setType(cursor.getInt(cursor.getColumnIndex("type")));
				lstEntryWorkers.add(entryWorker);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lstEntryWorkers;
	}

	/** 查询工种列表
	 */
	public List<WorkType> getWorkTypes() {
		// All work types; getWorkType scans this list.
		WorkType workType = null;
		List<WorkType> lstWorkTypes = new ArrayList<WorkType>();

		Cursor cursor = database.query("WorkType", null, null, null,
				null, null, null);

		if (cursor.moveToFirst()) {
			do {
				workType = new WorkType();
				workType.setType(cursor.getShort(cursor.getColumnIndex("type")));
				workType.setPlanType(cursor.getShort(cursor.getColumnIndex("planType")));
				workType.setTypeName(cursor.getString(cursor
						.getColumnIndex("typeName")));
				lstWorkTypes.add(workType);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return lstWorkTypes;
	}

	/**
	 * 保存Station到数据库
	 */
	public void saveStation(Station station) {
		// Update by stationNo first, then insert with the same sno merge as updateStation.
		if(updateStation(station)){
			return;
		}
		if (station != null) {
			ContentValues values = new ContentValues();
			values.put("state", station.getState());
			values.put("stationName", station.getStationName());
			values.put("stationNo", station.getStationNo());
			values.put("lat", station.getLat());
			values.put("lng", station.getLng());
			values.put("alt", station.getAlt());
			values.put("companyNo", station.getCompanyNo());
			values.put("stationAb", station.getStationAb());

			// When sno already contains sno2 no sno value is put, so the inserted row gets the
			// column's default.
			if (!StringUtils2.isEmpty(station.getSno2())) {
				if (StringUtils2.isEmpty(station.getSno())) {
					values.put("sno", station.getSno2());
				} else if (!station.getSno().contains(station.getSno2())) {
					values.put("sno", station.getSno() + "," + station.getSno2());
				}
			} else {
				values.put("sno", station.getSno());
			}

			database.insert("Station", null, values);
		}

	}

	/**
	 * 按sheeluid删除巡检项目
	 */
	public boolean deleteInspectItem1BySheel(String sheeluid) {
		// Deletes every InspectItem1 row for one order; always returns true.
		database.delete("InspectItem1", "sheeluid =?", new String[]{sheeluid});
		return true;
	}

	/**
	 * First UserPic row whose pid equals the fixed literal.
	 */
	public AddTaskPicData getLzUserPic() {
		return queryUserPic(true);
	}

	/** 按keyId查询钥匙信息表
	 */
	public Keys getKeysByKeyId(String keyId) {
		// A null id returns null; otherwise the first Keys row, or null.
		if(keyId == null) return null;
		Keys keys = null;
		Cursor cursor = database.query("Keys", null,
				"keyId = ?", new String[]{keyId}, null, null, null);
		if (cursor.moveToFirst()) {
			keys = new Keys();
			keys.setId(cursor.getInt(cursor.getColumnIndex("id")));
			keys.setCompanyNo(cursor.getString(cursor
					.getColumnIndex("companyNo")));
			keys.setKeyNo(cursor.getString(cursor.getColumnIndex("keyNo")));
			keys.setKeyName(cursor.getString(cursor
					.getColumnIndex("keyName")));
			keys.setKeyId(cursor.getString(cursor.getColumnIndex("keyId")));

			cursor.close();
			return keys;
		}
		cursor.close();
		return null;
	}

	/**
	 * 保存SysName到数据库
	 */
	public void saveSysName(SysName name) {
		// Plain insert; a null argument does nothing.
		if (name != null) {

			ContentValues values = new ContentValues();
			values.put("no", name.getNo());
			values.put("id", name.getId());
			values.put("name", name.getName());
			try {
				database.insert("SysName", null, values);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	// 删除钥匙信息
	public void clearKeys() {
		// Exceptions from delete are printed and dropped.
		try {
			database.delete("Keys", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 查询Holiday列表
	 */
	public List<Holiday> getHolidays() {
		// All holidays, with dates parsed back from text.
		Holiday holiday = null;
		List<Holiday> lstHolidays = new ArrayList<Holiday>();
		Cursor cursor = database.query("Holiday", null,
				null, null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				holiday = new Holiday();
				holiday.setId(cursor.getInt(cursor.getColumnIndex("id")));
				holiday.setCompanyNo(cursor.getString(cursor
						.getColumnIndex("companyNo")));
				holiday.setHoliday(StringUtils2.parseTimestamp(cursor.getString(cursor
						.getColumnIndex("holiday"))));
				holiday.setHolidayType(cursor.getShort(cursor
						.getColumnIndex("holidayType")));
				lstHolidays.add(holiday);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lstHolidays;
	}

	/**
	 * True when the InspectItem template table has at least one row; only moveToFirst is used.
	 */
	public boolean hasInspectItems(){
		Cursor cursor = database.query("InspectItem", null,
				null, null, null, null, null);
		boolean isOk = cursor.moveToFirst();
		cursor.close();
		if(isOk) return true;
		return false;
	}

	/**
	 * 保存timeInfo到数据库
	 */
	public void saveTimeInfo(TimeInfo2 timeInfo) {
		// Keeps one row by clearing before insert. Boxed stamps are stored as text, with ""
		// standing for null, which getTimeInfo reads back as unset.
		if (timeInfo != null) {
			clearTimeInfo();
			ContentValues values = new ContentValues();
			values.put("cloudTime", timeInfo.getCloudTime());
			values.put("cloudZone", timeInfo.getCloudZone());
			values.put("cloudDst", timeInfo.getCloudDst());
			values.put("time", timeInfo.getTime());
			values.put("zone", timeInfo.getZone());
			values.put("dst", timeInfo.getDst());
			values.put("ticker", timeInfo.getTicker());
			if(timeInfo.getCloudTimestamp() != null){
				values.put("cloudTimestamp", String.valueOf(timeInfo.getCloudTimestamp()));
			}else{
				values.put("cloudTimestamp", "");
			}
			if(timeInfo.getTimestamp() != null){
				values.put("timestamp", String.valueOf(timeInfo.getTimestamp()));
			}else{
				values.put("timestamp", "");
			}
			database.insert("TimeInfo", null, values);
		}
	}

	/**
	 * 删除钥匙分配
	 */
	public void clearKeyDist() {
		// Removes every KeyDist row; not part of clearAll.
		database.delete("KeyDist", null, null);
	}

	/** 按filetype查询图片列表
	 */
	public List<ImgFile> getImgFiles1(String sheeluid, String filetype) {
		// ImgFile1 rows for one order and filetype, including capture time and location; filetype
		// is bound as text.
		ImgFile imgFile = null;
		List<ImgFile> lstImgFiles = new ArrayList<ImgFile>();

		Cursor cursor = database.query("ImgFile1", null,
				"sheeluid=? and filetype=?",
				new String[] { sheeluid, filetype }, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				imgFile = new ImgFile();
				imgFile.setId(cursor.getInt(cursor.getColumnIndex("id")));
				imgFile.setSheeluid(cursor.getString(cursor
						.getColumnIndex("sheeluid")));
				imgFile.setFiletype(cursor.getInt(cursor
						.getColumnIndex("filetype")));
				imgFile.setFileindex(cursor.getInt(cursor
						.getColumnIndex("fileindex")));
				imgFile.setFilename(cursor.getString(cursor
						.getColumnIndex("filename")));
				imgFile.setLockno(cursor.getString(cursor
						.getColumnIndex("lockno")));
				imgFile.setRemark(cursor.getString(cursor
						.getColumnIndex("remark")));
				imgFile.setCapTime(parseTime(cursor.getString(cursor
						.getColumnIndex("capTime"))));
				imgFile.setLng(cursor.getDouble(cursor
						.getColumnIndex("lng")));
				imgFile.setLat(cursor.getDouble(cursor
						.getColumnIndex("lat")));
				imgFile.setAlt(cursor.getDouble(cursor
						.getColumnIndex("alt")));
				lstImgFiles.add(imgFile);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lstImgFiles;
	}

	/** 是否有用户图片信息
	 */
	public boolean hasUserPic() {
		// Looks only at the first UserPic row: true when its pic_name, phone and pid are all
		// non-null, false otherwise or when the table is empty. The image blob is not checked.
		String pic_name = "";
		String phone = "";
		String pid = "";
		String img_path = "";
		Cursor cursor = database.query("UserPic", null, null, null, null, null, null);
		if(cursor != null) {
			if (cursor.moveToFirst()) {
				pic_name = cursor.getString(cursor.getColumnIndex("pic_name"));
				phone = cursor.getString(cursor.getColumnIndex("phone"));
				pid = cursor.getString(cursor.getColumnIndex("pid"));
				img_path = cursor.getString(cursor.getColumnIndex("img_path"));

				cursor.close();
				if (pic_name == null || phone == null || pid == null) {
					return false;
				} else {
					return true;
				}
			}
			cursor.close();
		}
		return false;
	}

	/**
	 * 保存Token到数据库
	 */
	public void saveToken(Token token) {
		// Plain insert; getToken calls this when it builds a token from the application value.
		if (token != null) {

			ContentValues values = new ContentValues();
			values.put("operatorNo", token.getOperatorNo());
			values.put("token", token.getToken());
			values.put("deviceType", token.getDeviceType());
			values.put("isUpload", token.getIsUpload());
			database.insert("Token", null, values);
		}
	}

	/**
	 * Returns true even if delete throws.
	 */
	public boolean clearKeySynLog() {
		try {
			database.delete("KeySynLog", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/** 按sheeluid查询图片列表
	 */
	public List<ImgFile> getImgFiles(String sheeluid) {
		// ImgFile rows for one order, without the capture fields that only ImgFile1 holds.
		ImgFile imgFile = null;
		List<ImgFile> lstImgFiles = new ArrayList<ImgFile>();

		Cursor cursor = database.query("ImgFile", null, "sheeluid=?",
				new String[] { sheeluid }, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				imgFile = new ImgFile();
				imgFile.setId(cursor.getInt(cursor.getColumnIndex("id")));
				imgFile.setSheeluid(cursor.getString(cursor
						.getColumnIndex("sheeluid")));
				imgFile.setFiletype(cursor.getInt(cursor
						.getColumnIndex("filetype")));
				imgFile.setFileindex(cursor.getInt(cursor
						.getColumnIndex("fileindex")));
				imgFile.setFilename(cursor.getString(cursor
						.getColumnIndex("filename")));
				imgFile.setLockno(cursor.getString(cursor
						.getColumnIndex("lockno")));
				imgFile.setRemark(cursor.getString(cursor
						.getColumnIndex("remark")));
				lstImgFiles.add(imgFile);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lstImgFiles;
	}

	/** 查询设备列表
	 */
	public List<Device> getDevices() {
		// All devices in table order.
		Device device = null;
		List<Device> lstDevices = new ArrayList<Device>();
		Cursor cursor = database.query("Device", null,
				null, null, null, null, null);
		if (cursor.moveToFirst()) {
			do {
				device = new Device();
				readDevice(cursor, device);
				lstDevices.add(device);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lstDevices;
	}

	/**
	 * 保存TroubleItem到数据库
	 */
	public void insertTroubleItem(TroubleItem troubleItem) {
		// Template insert into TroubleItem with the template columns only.
		if (troubleItem != null) {
			ContentValues values = new ContentValues();
			values.put("id", troubleItem.getId());
			values.put("itemId", troubleItem.getItemId());
			values.put("itemIndex", troubleItem.getItemIndex());
			values.put("itemType", troubleItem.getItemType());
			values.put("itemTitle", troubleItem.getItemTitle());
			values.put("itemDetail", troubleItem.getItemDetail());
			values.put("companyNo", troubleItem.getCompanyNo());
			database.insert("TroubleItem", null, values);
		}
	}

	/**
	 * Removes every KeyboardPwd row; always returns true.
	 */
	public boolean clearKeyboardPwd() {
		database.delete("KeyboardPwd", null, null);
		return true;
	}

	/**
	 * 查询初始化或重置锁板号
	 */
	public List<InitOrResetNKey> getInitOrResetNKeys() {
		// All InitOrResetLockNKey rows in table order.
		InitOrResetNKey initOrResetNKey = null;
		List<InitOrResetNKey> lst = new ArrayList<InitOrResetNKey>();
		Cursor cursor = database.query("InitOrResetLockNKey", null, null, null, null,
				null, null);
		if (cursor.moveToFirst()) {
			do {
				initOrResetNKey = new InitOrResetNKey();
				initOrResetNKey.setLockId(cursor.getString(cursor
						.getColumnIndex("lockId")));
				initOrResetNKey.setLockNKey(cursor.getString(cursor
						.getColumnIndex("lockNKey")));
				initOrResetNKey.setRadom16(cursor.getString(cursor
						.getColumnIndex("radom16")));
				initOrResetNKey.setType(cursor.getInt(cursor
						.getColumnIndex("type")));
				lst.add(initOrResetNKey);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lst;
	}

	/**
	 * 查询本人开关锁日志，上传本人日志
	 */
	public List<LogInfo> getOperateLogsByOperatorId(int operatorId) {
		// This operator's logs, newest operTime text first, including battery, which the other log
		// queries leave unset.
		List<LogInfo> lstlog = new ArrayList<LogInfo>();
		Cursor cursor = database.query("OperateLog", null,
				"operatorId = ? ", new String[] { String.valueOf(operatorId) }, null, null, "operTime desc",
				null);
		if (cursor.moveToFirst()) {
			do {
				LogInfo log = new LogInfo();
				log.setLockId(cursor.getString(cursor
						.getColumnIndex("lockId")));
				log.setLockNo(cursor.getString(cursor
						.getColumnIndex("lockNo")));
				log.setOperatorNo(cursor.getString(cursor
						.getColumnIndex("operatorNo")));
				log.setOperTime(parseTime(cursor.getString(cursor
						.getColumnIndex("operTime"))));
				log.setOperType(cursor.getShort(cursor
						.getColumnIndex("operType")));
				log.setReason(cursor.getString(cursor
						.getColumnIndex("reason")));
				log.setState(cursor.getShort(cursor
						.getColumnIndex("state")));
				log.setOperatorId(cursor.getInt(cursor
						.getColumnIndex("operatorId")));
				log.setOpenType(cursor.getInt(cursor
						.getColumnIndex("openType")));
				log.setKeyId(cursor.getString(cursor
						.getColumnIndex("keyId")));
				log.setLng(cursor.getDouble(cursor.getColumnIndex("lng")));
				log.setLat(cursor.getDouble(cursor.getColumnIndex("lat")));
				log.setAlt(cursor.getDouble(cursor.getColumnIndex("alt")));
				log.setUploadTime(parseTime(cursor.getString(cursor
						.getColumnIndex("uploadTime"))));
				log.setBattery(cursor.getInt(cursor
						.getColumnIndex("battery")));
				lstlog.add(log);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return lstlog;
	}

	/**
	 * 保存TroubleItem1到数据库
	 */
	public void insertTroubleItem1(TroubleItem troubleItem) {
		// Full-row update by sheeluid, itemDetail and itemId first; insert with the same columns
		// only when nothing matched.
		if (troubleItem != null) {
			if(updateTroubleItem1(troubleItem) > 0){
				return;
			}

			ContentValues values = new ContentValues();
			values.put("id", troubleItem.getId());
			values.put("itemId", troubleItem.getItemId());
			values.put("itemIndex", troubleItem.getItemIndex());
			values.put("itemType", troubleItem.getItemType());
			values.put("itemTitle", troubleItem.getItemTitle());
			values.put("itemDetail", troubleItem.getItemDetail());
			values.put("companyNo", troubleItem.getCompanyNo());
			values.put("remark", troubleItem.getRemark());
			values.put("sheeluid", troubleItem.getSheeluid());
			values.put("status", troubleItem.getStatus());
			values.put("latIn", troubleItem.getLatIn());
			values.put("lngIn", troubleItem.getLngIn());
			values.put("capTimeIn", formatTime(troubleItem.getCapTimeIn()));
			values.put("uploadIn", troubleItem.getUploadIn());
			values.put("pathIn", troubleItem.getPathIn());
			values.put("latOut", troubleItem.getLatOut());
			values.put("lngOut", troubleItem.getLngOut());
			values.put("capTimeOut", formatTime(troubleItem.getCapTimeOut()));
			values.put("uploadOut", troubleItem.getUploadOut());
			values.put("pathOut", troubleItem.getPathOut());
			values.put("ok", troubleItem.isOk() ? 1 : 0);
			values.put("sel", troubleItem.isSel() ? 1 : 0);
			database.insert("TroubleItem1", null, values);
		}
	}
}
