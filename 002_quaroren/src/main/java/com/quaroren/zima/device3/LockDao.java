/*
 * Maps DeviceExtInfo objects to lockdata rows and mirrors them in items for lookups, updates and
 * deletes. Columns map by position: name to _lockId, model to _uniqueId, serialNo to _name,
 * version to _mkey, level to _cap and remark to _remark. readRow reads them back in that order.
 */
package com.quaroren.zima.device3;

import android.database.Cursor;

import com.quaroren.zima.device.info.DeviceExtInfo;
import com.quaroren.zima.util.CryptoUtil;
import com.quaroren.zima.util.StringUtils;

import java.util.ArrayList;

public class LockDao extends BaseDao {
	public LockDao(){
		this.createSql = "create table if not EXISTS lockdata("
				+ "_lockId varchar(32) primary key,_uniqueId varchar(32),_name varchar(50) not null,_mkey varchar(200),_cap int ,_remark varchar(255)"
				+ ");";
		tableName = "lockdata";
		columnCount = DbHelper.LOCK_DATA_COLUMNS;
		createTable();
	}
	public DeviceExtInfo findByLockId(String lockId){
		// Searches only the cached items, which queryAll or addItem fill.
		for(DeviceExtInfo item : (ArrayList<DeviceExtInfo>)items) {
			if(StringUtils.equalsNullSafe(lockId, item.name)){
				return item;
			}
		}
		return null;
	}
	@Override
	Object fromCursor(Cursor cursor) {
		return readRow(cursor);
	}

	@Override
	Object[] toValues(Object item) {
		return toRowValues((DeviceExtInfo)item);
	}
	Object[] toRowValues(DeviceExtInfo item){
		if(item != null){
			// version passes through CryptoUtil.encryptWithSecret before it is written to _mkey.
			return new Object[]{item.name, item.model, item.serialNo, CryptoUtil.encryptWithSecret(item.version), item.level, item.remark};
		}
		return null;
	}
	DeviceExtInfo readRow(Cursor cursor){
		DeviceExtInfo item = new DeviceExtInfo();
		item.setName(cursor.getString(0));
		item.setModel(cursor.getString(1));
		item.setSerialNo(cursor.getString(2));
		item.setVersion(cursor.getString(3));
		item.setLevel(cursor.getInt(4));
		item.setRemark(cursor.getString(5));
		return item;
	}
	public boolean update(DeviceExtInfo item){
		final String sql = "update " + tableName + " set _name=?,_remark=? where _lockId=?";
		// serialNo goes to _name, and the row is matched by name as _lockId. The cached item is
		// patched only on success.
		Object[] values = new Object[]{item.serialNo, item.remark, item.name};
		boolean ret = executeQuietly(sql, values);
		if(ret){
			DeviceExtInfo cached = this.findByLockId(item.name);
			if(cached != null){
				cached.serialNo = item.serialNo;
				cached.remark = item.remark;
			}
		}
		return ret;
	}
	public boolean removeCached(String lockId){
		DeviceExtInfo cached = this.findByLockId(lockId);
		// Returns true whether or not a cached entry matched lockId.
		this.items.remove(cached);
		return true;
	}
	public boolean deleteByLockId(String lockId){
		boolean ret = deleteRows("_lockId=?", new String[]{lockId});
		if(ret) {
			removeCached(lockId);
		}
		return ret;
	}
}
