/*
 * Keeps local records of keys, locks and the links between them in four DAO tables, which
 * initTables must create before any other call. Keys live in deviceTable with their lock links in
 * characteristicTable; locks live in serviceTable with their key links in descriptorTable. Save
 * methods insert or update by id, and the sync methods align a record's links with the id list a
 * device reports. saveCurrentDevice and saveCurrentService persist the values last read through
 * DeviceController.
 */
package com.quaroren.zima.app;

import com.quaroren.zima.device.command.BeepableDevice;
import com.quaroren.zima.device.command.LockableDevice;
import com.quaroren.zima.device3.KeyDao;
import com.quaroren.zima.device3.KeyLockDao;
import com.quaroren.zima.device3.LockDao;
import com.quaroren.zima.device3.LockKeyDao;
import com.quaroren.zima.device.info.ConfigList;
import com.quaroren.zima.device.info.DetailList;
import com.quaroren.zima.device.info.DeviceBasicInfo;
import com.quaroren.zima.device.info.DeviceExtInfo;
import com.quaroren.zima.device.info.ExtSettingItem;
import com.quaroren.zima.device.info.SettingItem;
import com.quaroren.zima.util.StringUtils;

import java.util.ArrayList;

public class KeyManager {
	/**
	 * Created eagerly, so getInstance never returns null; the tables stay null until initTables.
	 */
	private static KeyManager		instance		= new KeyManager();

	public KeyDao					deviceTable		= null;
	public LockDao					serviceTable	= null;
	public KeyLockDao				characteristicTable = null;
	public LockKeyDao				descriptorTable	= null;

	private KeyManager() {

	}

	public static KeyManager getInstance() {
		return instance;
	}

	public DeviceBasicInfo findDevice(String keyId) {
		return this.deviceTable.findByKeyId(keyId);
	}

	public DeviceExtInfo findLock(String lockId) {
		return this.serviceTable.findByLockId(lockId);
	}

	/**
	 * Walks the cached lock rows, and an empty serialNo or lockId disables that filter. serialNo
	 * matches as a substring and lockId must equal the row's name. Example: serialNo "12" with an
	 * empty lockId returns every lock whose serialNo contains 12, each paired with its key links.
	 */
	public ArrayList findDetails(String serialNo, String lockId) {
		ArrayList details = new ArrayList();

		for (DeviceExtInfo service : (ArrayList<DeviceExtInfo>) this.serviceTable.items) {
			if (!StringUtils.isEmpty(serialNo)
					&& !StringUtils.containsNullSafe(service.serialNo, serialNo)) {
				continue;
			}

			if (!StringUtils.isEmpty(lockId)
					&& !StringUtils.equalsNullSafe(service.name, lockId)) {
				continue;
			}

			ArrayList links = this.descriptorTable.findByLock(service);
			details.add(new DetailList(service, links));
		}

		return details;
	}

	/**
	 * Same filtering as findDetails, applied to cached key rows and pairing each with its lock
	 * links.
	 */
	public ArrayList findConfigs(String serialNo, String keyId) {
		ArrayList details = new ArrayList();

		for (DeviceBasicInfo device : (ArrayList<DeviceBasicInfo>) this.deviceTable.items) {
			if (!StringUtils.isEmpty(serialNo)
					&& !StringUtils.containsNullSafe(device.serialNo, serialNo)) {
				continue;
			}

			if (!StringUtils.isEmpty(keyId)
					&& !StringUtils.equalsNullSafe(device.name, keyId)) {
				continue;
			}

			ArrayList links = this.characteristicTable.findByKey(device);
			details.add(new ConfigList(device, links));
		}

		return details;
	}

	/**
	 * Upsert keyed on device.name: update when a row with that key id exists, insert otherwise.
	 */
	public boolean saveKeyEntry(DeviceBasicInfo device) {
		DeviceBasicInfo existentItem = this.deviceTable.findByKeyId(device.name);
		if (existentItem == null) {
			return this.deviceTable.addItem(device);
		}
		else {
			return this.deviceTable.update(device);
		}
	}

	public boolean saveLockEntry(DeviceExtInfo service) {
		DeviceExtInfo existentItem = this.serviceTable.findByLockId(service.name);
		if (existentItem == null) {
			return this.serviceTable.addItem(service);
		}
		else {
			return this.serviceTable.update(service);
		}
	}

	public boolean removeKeyLink(SettingItem configLink) {
		return this.characteristicTable.deleteLink(configLink);
	}

	public boolean removeLockLink(ExtSettingItem detailLink) {
		return this.descriptorTable.deleteLink(detailLink);
	}

	/**
	 * Returns true without changes when there is no device or the key is not stored. Otherwise
	 * syncLocks aligns stored links with lockIds, then each lock id still lacking a link is
	 * inserted with value set to the key id, key set to the lock id and sortOrder 0, so no
	 * duplicates arise.
	 */
	public boolean syncKeyLocks(BeepableDevice device) {
		if (device == null) {
			return true;
		}

		DeviceBasicInfo keyEntry = this.deviceTable.findByKeyId(device.deviceId);
		if (keyEntry == null) {
			return true;
		}

		this.characteristicTable.syncLocks(device.deviceId, device.deviceList);

		for (String lockId : (ArrayList<String>) device.deviceList) {
			if (this.characteristicTable.findKeyLock(device.deviceId, lockId) == null) {
				SettingItem configLink = new SettingItem();
				configLink.value = device.deviceId;
				configLink.key = lockId;
				configLink.sortOrder = 0;
				this.characteristicTable.addItem(configLink);
			}
		}

		return true;
	}

	/**
	 * Mirror of syncKeyLocks for a lock: links hold the lock id in value and each key id in key.
	 */
	public boolean syncLockKeys(LockableDevice service) {
		if (service == null) {
			return true;
		}

		DeviceExtInfo lockEntry = this.serviceTable.findByLockId(service.deviceId);
		if (lockEntry == null) {
			return true;
		}

		this.descriptorTable.syncKeys(service.deviceId, service.deviceList);

		for (String deviceId : (ArrayList<String>) service.deviceList) {

			if (this.descriptorTable.findLockKey(service.deviceId, deviceId) == null) {
				ExtSettingItem detailLink = new ExtSettingItem();
				detailLink.value = service.deviceId;
				detailLink.key = deviceId;
				detailLink.sortOrder = 0;
				this.descriptorTable.addItem(detailLink);
			}
		}

		return true;
	}

	public void initTables() {
		this.deviceTable = new KeyDao();
		this.serviceTable = new LockDao();
		this.characteristicTable = new KeyLockDao();
		this.descriptorTable = new LockKeyDao();

		this.deviceTable.queryAll();
		this.serviceTable.queryAll();
		this.characteristicTable.queryAll();
		this.descriptorTable.queryAll();
	}

	/**
	 * Links are removed only after the key row was deleted; false means either step failed.
	 */
	public boolean deleteKey(String keyId) {
		boolean ok = this.deviceTable.deleteByKeyId(keyId);
		if(ok) {
			ok = this.characteristicTable.deleteByKeyId(keyId);
		}
		
		return ok;
	}

	public boolean deleteLock(String lockId) {
		boolean ok = this.serviceTable.deleteByLockId(lockId);
		if(ok) {
			ok = this.descriptorTable.deleteByLockId(lockId);
		}
		
		return ok;
	}

	/**
	 * Reuses the loaded currentService row when present, otherwise starts a new one; serialNo
	 * takes the model argument. Key links are synced and currentService reloaded only when the
	 * save succeeds.
	 */
	public boolean saveCurrentService(String model) {
		DeviceController ctl = DeviceController.getInstance();
		
		DeviceExtInfo item = ctl.currentService;
		if (item == null) {
			item = new DeviceExtInfo();
		}
		item.name = ctl.serviceSync.deviceId;
		item.model = ctl.serviceSync.model;
		item.level = ctl.serviceSync.maxDeviceCount;
		item.serialNo = model;

		boolean ret = KeyManager.getInstance().saveLockEntry(item);
		if (ret) {
			KeyManager.getInstance().syncLockKeys(ctl.serviceSync);
			ctl.loadServiceEntry();
		}
		
		return ret;
	}

	public boolean saveCurrentDevice(String model) {
		DeviceController ctl = DeviceController.getInstance();
		
		DeviceBasicInfo item = ctl.currentDevice;
		if (item == null) {
			item = new DeviceBasicInfo();
		}
		item.name = ctl.deviceSync.deviceId;
		item.model = ctl.deviceSync.model;
		item.level = ctl.deviceSync.maxDeviceCount;
		item.serialNo = model;
		
		boolean ret = KeyManager.getInstance().saveKeyEntry(item);
		if (ret) {
			KeyManager.getInstance().syncKeyLocks(ctl.deviceSync);
			ctl.loadDeviceEntry();
		}
		
		return ret;
	}
}
