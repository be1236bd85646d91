/*
 * Manages one Bluetooth Low Energy link to devices whose name contains "HZM": it scans, keeps a
 * list of matching results without duplicates, opens a GATT connection and exchanges bytes over a
 * serial-style service. ScanCallback feeds onDeviceFound during a scan. GattCallback then drives
 * the connection through service discovery, service selection, notification setup and incoming
 * data. Incoming notification bytes are appended to buffer, outgoing bytes go through writeData to
 * the write characteristic, and progress is posted as integer messages to handler. The singleton
 * must be initialized with a Context before scanning or connecting, and the chosen UUIDs are
 * static, so every user of the class shares them.
 */
package com.quaroren.zima.app;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.quaroren.zima.device.info.BleScanResult;
import com.quaroren.zima.util.StringUtils;
import com.quaroren.zima.util.ZL;
import com.quaroren.zima.util.driver.BleSerialDriver;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.UUID;

@TargetApi(18)
public class LogHolder {
	static final String						TAG							= LogHolder.class.getSimpleName();

	public static final UUID				TX_POWER_SERVICE			= UUID
																				.fromString("00001804-0000-1000-8000-00805f9b34fb");
	public static final UUID				TX_POWER_LEVEL_CHAR			= UUID
																				.fromString("00002a07-0000-1000-8000-00805f9b34fb");
	/**
	 * Client Characteristic Configuration descriptor; enableNotifications writes the
	 * notification-enable value to it on the notify characteristic.
	 */
	public static final UUID				CLIENT_CONFIG_DESCRIPTOR	= UUID
																				.fromString("00002902-0000-1000-8000-00805f9b34fb");
	public static final UUID				FIRMWARE_REVISION_CHAR		= UUID
																				.fromString("00002a26-0000-1000-8000-00805f9b34fb");
	public static final UUID				DEVICE_INFO_SERVICE			= UUID
																				.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	/**
	 * Two serial services are recognised, this Nordic UART set and the FFF0 set below;
	 * resolveServiceUuids picks one per connection.
	 */
	public static final UUID				NUS_SERVICE					= UUID
																				.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID				NUS_RX_CHAR					= UUID
																				.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID				NUS_TX_CHAR					= UUID
																				.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID				FFF0_SERVICE				= UUID
																				.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID				FFF6_CHAR					= UUID
																				.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
	public static final UUID				FFF7_CHAR					= UUID
																				.fromString("0000fff7-0000-1000-8000-00805f9b34fb");

	/**
	 * Active service and characteristic UUIDs, defaulting to the FFF0 set. Because they are
	 * static, a connection that finds neither known service keeps the set chosen by the previous
	 * connection.
	 */
	public static UUID						serviceUuid					= FFF0_SERVICE;
	public static UUID						writeUuid					= FFF6_CHAR;
	public static UUID						notifyUuid					= FFF7_CHAR;

	private int								state						= 0;

	/**
	 * Created lazily by getInstance and stays null on platforms below API 18.
	 */
	private static LogHolder				instance					= null;

	Context									context;
	private BluetoothManager				bluetoothManager;
	private BluetoothAdapter				bluetoothAdapter;
	private String							gattAddress;
	BluetoothGatt							gatt;

	public boolean							scanning					= false;
	public ArrayList<BleScanResult>			scanResults					= new ArrayList<BleScanResult>();
	public String							nameFilter;
	/**
	 * Receives every non-empty value notified on the notify characteristic; initialize points its
	 * bleManager back at the singleton.
	 */
	public BleSerialDriver					buffer						= new BleSerialDriver();
	/**
	 * Set by connect when connectGatt returns a handle, and cleared by a failed connect,
	 * disconnect and close; isSameDevice compares addresses against it.
	 */
	public BleScanResult					connectedDevice				= null;

	public Handler							handler;

	private final BluetoothGattCallback		gattCallback				= new GattCallback(this);
	BluetoothAdapter.LeScanCallback			leScanCallback				= new ScanCallback(this);

	/**
	 * Returns null below API 18 (Android 4.3), where the LE scan and GATT calls used here do not
	 * exist, so callers must handle null.
	 */
	public static LogHolder getInstance() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return null;
		}
		else if (instance == null) {
			instance = new LogHolder();
		}

		return instance;
	}

	private LogHolder() {

	}

	/**
	 * Called for every advertisement during a scan. Non-HZM devices are dropped first. Results are
	 * keyed by address: a repeat sighting only refreshes rssi and scan record, and only a new
	 * address is checked against nameFilter before being appended and announced with message
	 * 1048576. A device rejected by the filter is not remembered, so each later advertisement from
	 * it is tested again.
	 */
	final void onDeviceFound(final BluetoothDevice device, final int rssi,
			final byte[] scanRecord) {
		if (!this.isHzmDevice(device, scanRecord)) {
			return;
		}

		boolean exist = false;
		for (BleScanResult item : this.scanResults) {
			if (StringUtils.equalsNullSafe(item.device.getAddress(), device.getAddress())) {
				item.rssi = rssi;
				item.scanRecord = scanRecord;
				exist = true;
			}
		}

		if (!exist) {
			BleScanResult blerec = new BleScanResult();
			blerec.device = device;
			blerec.rssi = rssi;
			blerec.scanRecord = scanRecord;
			if (StringUtils.isEmpty(this.nameFilter) || this.matchesFilter(blerec.getName())) {
				this.scanResults.add(blerec);
				this.sendMessage(1048576, 0, 0, null);
			}
		}
	}

	/**
	 * Only values from the current notify characteristic are handled, and null or empty values are
	 * skipped, so buffer never receives a zero-length chunk.
	 */
	void broadcastData(final String action, final BluetoothGattCharacteristic characteristic) {
		Intent intent = new Intent(action);
		if (notifyUuid.equals(characteristic.getUuid())) {
			intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", characteristic.getValue());

			byte[] buf = characteristic.getValue();
			if (buf != null && buf.length > 0) {
				this.buffer.addBuffer(buf);
			}
		}
	}

	// Names look like "HZM" + 4 characters + hex-encoded GBK text; the filter is matched against that text.
	private boolean matchesFilter(String name) {
		// Every occurrence of HZM is removed first. Example: "HZMAB12C4E3" becomes "AB12C4E3";
		// "AB12" is skipped, and "C4E3" is turned into two bytes, decoded as GBK and searched for
		// nameFilter.
		name = name.replace("HZM", "");
		if (StringUtils.isEmpty(name)) {
			return false;
		}

		// A name of four characters or fewer after stripping has no text part and always passes
		// the filter.
		if (name.length() > 4) {
			String name0 = name.substring(0, 4);
			String name1 = name.substring(4);
			byte[] bytes = StringUtils.hexToBytes(name1);
			try {
				name1 = new String(bytes, "GBK");
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			if (name1.indexOf(this.nameFilter) == -1) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Must run after service discovery and before enableNotifications, because enableNotifications
	 * and writeData look up these static UUIDs. FFF0 wins when a device exposes both services.
	 */
	final void resolveServiceUuids() {
		if (this.gatt.getService(FFF0_SERVICE) != null) {
			serviceUuid = FFF0_SERVICE;
			writeUuid = FFF6_CHAR;
			notifyUuid = FFF7_CHAR;
		}
		else if (this.gatt.getService(NUS_SERVICE) != null) {
			serviceUuid = NUS_SERVICE;
			writeUuid = NUS_RX_CHAR;
			notifyUuid = NUS_TX_CHAR;
		}
	}

	/**
	 * Does nothing when no handler is attached, and any exception while building or posting the
	 * message is dropped.
	 */
	protected void sendMessage(final int what, final int arg1, final int arg2, final Object obj) {
		if (this.handler != null) {
			try {
				Message msg = new Message();
				msg.what = what;
				msg.arg1 = arg1;
				msg.arg2 = arg2;
				msg.obj = obj;
				this.handler.sendMessage(msg);
			}
			catch (Exception e) {

			}
		}
	}

	/**
	 * Uses the system-reported name or, when that is empty, the name BleScanResult reads from the
	 * raw scan record, so devices named only in their advertisement still match. The test is a
	 * case-sensitive substring check for HZM.
	 */
	public boolean isHzmDevice(BluetoothDevice device, byte[] scanRecord) {
		String name = device.getName();
		if (StringUtils.isEmpty(name)) {
			BleScanResult blerec = new BleScanResult();
			blerec.scanRecord = scanRecord;
			blerec.device = device;
			name = blerec.getName();
		}

		if (name != null) {
			return name.contains("HZM");
		}
		else {
			return false;
		}
	}

	/**
	 * Must run on the singleton before scanning or connecting. It stores the Context used by
	 * isBleSupported and connect, links buffer back to the singleton and caches the adapter. It
	 * returns false when BLE is unsupported or the Bluetooth service or adapter is unavailable.
	 * The manager is fetched once, but the adapter is reread on every call.
	 */
	public boolean initialize(final Context context) {
		this.context = context;
		this.buffer.bleManager = instance;

		if (!this.isBleSupported()) {
			return false;
		}

		if (this.bluetoothManager == null) {
			this.bluetoothManager = (BluetoothManager) context
					.getSystemService(Context.BLUETOOTH_SERVICE);
			if (this.bluetoothManager == null) {
				ZL.logMessage(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		this.bluetoothAdapter = this.bluetoothManager.getAdapter();
		if (this.bluetoothAdapter == null) {
			ZL.logMessage(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}

	/**
	 * False when nothing is connected; otherwise a null-safe comparison of Bluetooth addresses.
	 */
	public boolean isSameDevice(BleScanResult item) {
		if (this.connectedDevice == null) {
			return false;
		}

		return StringUtils.equalsNullSafe(item.device.getAddress(),
				this.connectedDevice.device.getAddress());
	}

	/**
	 * True only when writeCharacteristic accepted the write. No connection, a missing service or
	 * characteristic, a refused write or any exception all yield false. The value is set on the
	 * characteristic first because writeCharacteristic sends the value stored there.
	 */
	public boolean writeData(byte[] data) {
		boolean status = false;

		if (this.gatt != null) {
			try {
				BluetoothGattService RxService = this.gatt.getService(serviceUuid);
				if (RxService != null) {
					BluetoothGattCharacteristic RxChar = RxService
							.getCharacteristic(writeUuid);
					if (RxChar != null) {
						RxChar.setValue(data);
						status = this.gatt.writeCharacteristic(RxChar);

						ZL.logMessage(TAG, "write TXchar - status=" + status);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		return status;
	}

	public boolean isBleSupported() {
		return this.context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/**
	 * Stops any running scan first. autoConnect is false, so a direct attempt is made; true only
	 * means a GATT handle was created, and the real outcome arrives later through GattCallback.
	 */
	public boolean connect(BleScanResult device) {
		this.stopScan();

		this.gatt = device.device.connectGatt(this.context, false, this.gattCallback);
		if (this.gatt == null) {
			this.connectedDevice = null;
			return false;
		}
		else {
			this.connectedDevice = device;
			return true;
		}
	}

	public boolean isBluetoothEnabled() {
		if (this.bluetoothAdapter != null) {
			return this.bluetoothAdapter.isEnabled();
		}

		return false;
	}

	/**
	 * Ignored while a scan is running. Otherwise it drops any connection and clears earlier
	 * results, so the list holds only devices seen in this scan. Relies on initialize having set
	 * bluetoothAdapter.
	 */
	public void startScan() {
		if (!this.scanning) {
			this.disconnect();
			this.scanResults.clear();
			this.bluetoothAdapter.startLeScan(this.leScanCallback);
			this.scanning = true;
		}
	}

	/**
	 * stopLeScan must receive the same callback object passed to startLeScan, which is why
	 * leScanCallback is kept in a field.
	 */
	public void stopScan() {
		if (this.scanning) {
			this.bluetoothAdapter.stopLeScan(this.leScanCallback);
			this.scanning = false;
		}
	}

	/**
	 * connectedDevice is cleared even when there is nothing to disconnect. Otherwise the link is
	 * disconnected and then released by close, which nulls gatt so later writes return false.
	 */
	public void disconnect() {
		this.connectedDevice = null;
		if (this.bluetoothAdapter == null || this.gatt == null) {
			return;
		}

		this.gatt.disconnect();
		this.close();
	}

	/**
	 * A repeat call with gatt already null only clears connectedDevice. Exceptions from close are
	 * dropped, so gatt is always nulled afterwards.
	 */
	public void close() {
		this.connectedDevice = null;
		if (this.gatt != null) {
			ZL.logMessage(TAG, "mBluetoothGatt closed");
			this.gattAddress = null;
			try {
				this.gatt.close();
			}
			catch (Exception e) {
			}
			this.gatt = null;
		}
	}

	/**
	 * Notifications take two steps: setCharacteristicNotification enables local delivery to
	 * onCharacteristicChanged, and writing the enable value to the remote descriptor makes the
	 * device start sending.
	 */
	public void enableNotifications() {
		if (this.gatt != null) {
			try {
				BluetoothGattService RxService = this.gatt.getService(serviceUuid);
				if (RxService != null) {
					BluetoothGattCharacteristic RxChar = RxService
							.getCharacteristic(notifyUuid);
					if (RxChar != null) {
						this.gatt.setCharacteristicNotification(RxChar, true);
						BluetoothGattDescriptor descriptor = RxChar
								.getDescriptor(CLIENT_CONFIG_DESCRIPTOR);
						descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						this.gatt.writeDescriptor(descriptor);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
