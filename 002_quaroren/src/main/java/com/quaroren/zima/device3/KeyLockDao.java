/*
 * Stores key-to-lock links in keylock as SettingItem objects and mirrors them in items. In each
 * item, value holds the key id, key holds the lock id and sortOrder holds _state. Lookups search
 * only the cached items. Each delete removes the row first, then drops the matching cached
 * entries.
 */
package com.quaroren.zima.device3;

import android.database.Cursor;

import com.quaroren.zima.device.info.DeviceBasicInfo;
import com.quaroren.zima.device.info.SettingItem;
import com.quaroren.zima.util.StringUtils;

import java.util.ArrayList;

public class KeyLockDao extends BaseDao {
	public KeyLockDao(){
		this.createSql = "create table if not EXISTS keylock(" +
			"_keyId varchar(32),_lockId varchar(32),_state integer,PRIMARY KEY ('_keyId','_lockId')" +
			")";
		tableName = "keylock";
		columnCount = DbHelper.KEY_LOCK_COLUMNS;
		createTable();
	}
	public SettingItem findKeyLock(String keyId, String lockId){
		for(SettingItem item : (ArrayList<SettingItem>)items) {
			if(StringUtils.equalsNullSafe(keyId, item.value)
					&& StringUtils.equalsNullSafe(lockId, item.key)){
				return item;
			}
		}
		return null;
	}

	@Override
	Object fromCursor(Cursor cursor) {
		return this.readRow(cursor);
	}

	@Override
	Object[] toValues(Object item) {
		return toRowValues((SettingItem)item);
	}
	public ArrayList findByKey(DeviceBasicInfo item){
		// item.name is the key id, the value KeyDao writes to _keyId.
		return findByKeyId(item.name);
	}
	public ArrayList findByKeyId(String keyId){
		ArrayList results = new ArrayList();
		for(SettingItem item : (ArrayList<SettingItem>)this.items){
			if(StringUtils.equalsNullSafe(item.value, keyId)){
				results.add(item);
			}
		}
		return results;
	}
	public boolean syncLocks(String keyId, ArrayList lockList){
		// A fresh result list lets deleteLink remove from the items field during this loop without
		// disturbing the iteration.
		ArrayList items = this.findByKeyId(keyId);
		for(SettingItem item : (ArrayList<SettingItem>)items) {
			// Deletes links whose lock id is absent from lockList. Nothing new is inserted, and
			// the result is always true.
			if(!StringUtils.containsItem(lockList, item.key)){
				deleteLink(item);
			}
		}
		return true;
	}
	Object[] toRowValues(SettingItem item){
		if(item != null){
			return new Object[]{item.value, item.key, item.sortOrder};
		}
		return null;
	}
	SettingItem readRow(Cursor cursor){
		SettingItem item = new SettingItem();
		item.setValue(cursor.getString(0));
		item.setKey(cursor.getString(1));
		item.setSortOrder(cursor.getInt(2));
		return item;
	}
	public boolean deleteLink(SettingItem item){
		return this.deleteByKeyAndLock(item.value, item.key);
	}
	public boolean removeCachedByKeyId(String keyId){
		for(int i = 0; i < this.items.size(); i++){
			SettingItem item = (SettingItem)this.items.get(i);
			if(StringUtils.equalsNullSafe(item.value, keyId)){
				this.items.remove(item);
				// Steps back so the element shifted into slot i gets checked. For example,
				// removing index 1 of [A,B,C] moves C to index 1.
				i--;
			}
		}
		return true;
	}
	public boolean deleteByKeyAndLock(String keyId, String extId){
		boolean ret = deleteRows("_keyId=? and _lockId=?", new String[]{keyId, extId});
		if(ret) {
			this.items.remove(this.findKeyLock(keyId, extId));
		}
		return ret;
	}
	public boolean deleteByKeyId(String keyId){
		boolean ret = deleteRows("_keyId=?", new String[]{keyId});
		if(ret) {
			removeCachedByKeyId(keyId);
		}
		return ret;
	}
}
