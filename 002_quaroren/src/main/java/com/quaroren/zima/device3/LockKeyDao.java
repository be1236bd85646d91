/*
 * Stores lock-to-key links in lockkey as ExtSettingItem objects and mirrors them in items. In each
 * item, value holds the lock id, key holds the key id and sortOrder holds _state. syncKeys prunes
 * a lock's links down to a given key list. Each delete removes the row first, then the matching
 * cached entries.
 */
package com.quaroren.zima.device3;

import android.database.Cursor;

import com.quaroren.zima.device.info.DeviceExtInfo;
import com.quaroren.zima.device.info.ExtSettingItem;
import com.quaroren.zima.util.StringUtils;

import java.util.ArrayList;

public class LockKeyDao extends BaseDao {
	public LockKeyDao(){
		this.createSql = "create table if not EXISTS lockkey(" +
			"_lockId varchar(32),_keyId varchar(32),_state integer,PRIMARY KEY ('_lockId','_keyId')" +
			")";
		tableName = "lockkey";
		columnCount = DbHelper.LOCK_KEY_COLUMNS;
		createTable();
	}
	public ExtSettingItem findLockKey(String lockId, String keyId){
		for(ExtSettingItem item : (ArrayList<ExtSettingItem>)items) {
			if(StringUtils.equalsNullSafe(keyId, item.key)
					&& StringUtils.equalsNullSafe(lockId, item.value)){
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
		return toRowValues((ExtSettingItem)item);
	}
	public ArrayList findByLock(DeviceExtInfo item){
		return findByLockId(item.name);
	}
	public ArrayList findByLockId(String lockId){
		ArrayList results = new ArrayList();
		for(ExtSettingItem item : (ArrayList<ExtSettingItem>)this.items){
			if(StringUtils.equalsNullSafe(item.value, lockId)){
				results.add(item);
			}
		}
		return results;
	}
	public boolean syncKeys(String lockId, ArrayList keyList){
		// A separate result list lets deleteLink shrink the items field while this loop runs.
		ArrayList items = this.findByLockId(lockId);
		for(ExtSettingItem item : (ArrayList<ExtSettingItem>)items) {
			// Deletes only links whose key id is missing from keyList. It never adds links, and it
			// always returns true.
			if(!StringUtils.containsItem(keyList, item.key)){
				deleteLink(item);
			}
		}
		return true;
	}
	Object[] toRowValues(ExtSettingItem item){
		if(item != null){
			return new Object[]{item.value, item.key, item.sortOrder};
		}
		return null;
	}
	ExtSettingItem readRow(Cursor cursor){
		ExtSettingItem item = new ExtSettingItem();
		item.setValue(cursor.getString(0));
		item.setKey(cursor.getString(1));
		item.setSortOrder(cursor.getInt(2));
		return item;
	}
	public boolean deleteLink(ExtSettingItem item){
		return this.deleteByLockAndKey(item.value, item.key);
	}
	public boolean removeCachedByLockId(String extId){
		for(int i = 0; i < this.items.size(); i++){
			ExtSettingItem item = (ExtSettingItem)this.items.get(i);
			if(StringUtils.equalsNullSafe(item.value, extId)){
				this.items.remove(item);
				// Steps back after a removal so the element that slid into slot i is not skipped.
				i--;
			}
		}
		return true;
	}
	public boolean deleteByLockAndKey(String extId, String keyId){
		// Arguments bind in the order of the condition, so keyId comes first even though this
		// method takes extId first.
		boolean ret = deleteRows("_keyId=? and _lockId=?", new String[]{keyId, extId});
		if(ret) {
			this.items.remove(this.findLockKey(extId, keyId));
		}
		return ret;
	}
	public boolean deleteByLockId(String extId){
		boolean ret = deleteRows("_lockId=?", new String[]{extId});
		if(ret) {
			removeCachedByLockId(extId);
		}
		return ret;
	}
}
