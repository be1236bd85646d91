/*
 * Maps DeviceBasicInfo objects to keydata rows and keeps items in step with inserts, updates and
 * deletes. Columns map by position: name to _keyId, model to _uniqueId, serialNo to _name, version
 * to _mkey, level to _cap and remark to _remark. readRow reads them back in the same order.
 */
package com.quaroren.zima.device3;

import android.database.Cursor;

import com.quaroren.zima.device.info.DeviceBasicInfo;
import com.quaroren.zima.util.StringUtils;

import java.util.ArrayList;

public class KeyDao extends BaseDao{
	public KeyDao(){
		this.createSql = "create table if not EXISTS keydata(" +
			"_keyId varchar(32) primary key,_uniqueId varchar(32),_name varchar(50) not null,_mkey varchar(200) ,_cap int ,_remark varchar(255)" +
			");";
		tableName = "keydata";
		columnCount = DbHelper.KEY_DATA_COLUMNS;
		// createSql must be set before this call, which creates the table only if it is absent.
		createTable();
	}
	public DeviceBasicInfo findByKeyId(String keyId){
		// Searches only the cached items, so it finds nothing until queryAll or addItem has filled
		// them.
		for(DeviceBasicInfo item : (ArrayList<DeviceBasicInfo>)items) {
			if(StringUtils.equalsNullSafe(keyId, item.name)){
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
		return toRowValues((DeviceBasicInfo)item);
	}
	Object[] toRowValues(DeviceBasicInfo item){
		if(item != null){
			return new Object[]{item.name, item.model, item.serialNo, item.version, item.level, item.remark};
		}
		return null;
	}
	DeviceBasicInfo readRow(Cursor cursor){
		DeviceBasicInfo item = new DeviceBasicInfo();
		item.setName(cursor.getString(0));
		item.setModel(cursor.getString(1));
		item.setSerialNo(cursor.getString(2));
		item.setVersion(cursor.getString(3));
		item.setLevel(cursor.getInt(4));
		item.setRemark(cursor.getString(5));
		return item;
	}
	public boolean update(DeviceBasicInfo item){
		// Only _name and _remark change. serialNo goes to _name, and the row is chosen by name as
		// _keyId.
		final String sql = "update " + tableName + " set _name=?,_remark=? where _keyId=?";
		Object[] values = new Object[]{item.serialNo, item.remark, item.name};
		boolean ret = executeQuietly(sql, values);
		// The cached copy is patched only after the SQL succeeded.
		if(ret){
			DeviceBasicInfo cached = this.findByKeyId(item.name);
			if(cached != null){
				cached.serialNo = item.serialNo;
				cached.remark = item.remark;
			}
		}
		return ret;
	}
	public boolean removeCached(String keyId){
		DeviceBasicInfo cached = this.findByKeyId(keyId);
		// Returns true whether or not a cached entry matched.
		this.items.remove(cached);
		return true;
	}
	public boolean deleteByKeyId(String keyId){
		boolean ret = deleteRows("_keyId=?", new String[]{keyId});
		if(ret) {
			removeCached(keyId);
		}
		return ret;
	}
}
