/*
 * Scans for BLE peripherals, keeps a list of compatible ones, connects over GATT, enables
 * notifications and moves bytes in both directions, reporting to the app through two Handlers.
 * init must run first so the adapter is available. Scan results flow through onDeviceFound into
 * devices. connect opens a GATT link whose callback drives service discovery, picks the vendor or
 * Nordic UART service, and then enables RX and status notifications one after the other before
 * sending the connected event to mainHandler. Incoming RX and status bytes are pushed into
 * notifyBuffer, and outgoing bytes go through writeData to the chosen TX characteristic; the
 * active UUIDs are static, so the last connection's choice is shared by every reader.
 */
package com.quaroren.zima.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.quaroren.zima.data.entity.BleDevice;
import com.quaroren.zima.tools.BackgroundExecutor;
import com.quaroren.zima.tools.SoundPlayer;
import com.quaroren.zima.tools.adrecord.AdRecord;
import com.quaroren.zima.tools.adrecord.AdRecordParser;
import com.quaroren.zima.tools.adrecord.AdRecordStore;
import com.quaroren.zima.util.StringUtils2;
import com.quaroren.zima.util.ZL;
import com.quaroren.zima.util.ble.BleSerialReader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * BLE device communication manager. This singleton scans for devices, manages the GATT
 * connection and reads and writes data.
 * Events to the app are sent using sendEvent(int what, int arg1, int arg2, Object obj),
 * commands using sendCommand(int what, int arg1, int arg2, Object obj).
 */

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleManager {

	//logging tag
	private static final String LOG_TAG = "b";

	//known GATT services and characteristics
	public final static UUID TX_POWER_SERVICE_UUID = UUID.fromString("00001804-0000-1000-8000-00805f9b34fb"),
			TX_POWER_LEVEL_UUID = UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb"),
			CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
			FIRMWARE_REVISION_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"),
			DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"),
			NORDIC_UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"),
			NORDIC_UART_TX_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
			NORDIC_UART_RX_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"),
			VENDOR_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
			VENDOR_TX_UUID = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb"),
			VENDOR_RX_UUID = UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb");

	//service and characteristics in use, chosen after service discovery
	public static UUID activeServiceUuid = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
			activeTxUuid = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb"),
			activeRxUuid = UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb"),
			VENDOR_STATUS_UUID = UUID.fromString("0000fff8-0000-1000-8000-00805f9b34fb");


	/**
	 * Compared case-insensitively in onDeviceFound with the hex of each advertising record whose
	 * recordType is 7.
	 */
	public static String ADVERT_SERVICE_UUID_HEX = "9ECADC240EE5A9E093F3A3B50100406E";
	/**
	 * Compared the same way with the hex of advertising records whose recordType is 3.
	 */
	public static String ADVERT_SHORT_UUID_HEX = "F0FF";

	//singleton handle
	private static BleManager instance;

	//scanning state and default status notification setting
	public boolean scanning = false;
	/**
	 * Read only by enableStatusNotify, where it decides whether status notifications are turned on
	 * for devices that isPlusDevice does not match.
	 */
	public boolean notifyByDefault = true;

	//scanning results list
	public ArrayList<BleDevice> devices = new ArrayList<>();

	//generic BLE serial reader / buffer for our messages
	public BleSerialReader notifyBuffer = new BleSerialReader();

	//Android Bluetooth adapter
	private BluetoothAdapter bluetoothAdapter;

	//Android Bluetooth manager
	private BluetoothManager bluetoothManager;

	//currently connected device
	public BleDevice connectedDevice = null;

	//service UUID filter used for filtered scans
	UUID[] scanServiceFilter = new UUID[]{BleManager.VENDOR_SERVICE_UUID, BleManager.NORDIC_UART_SERVICE_UUID};

	//app context, set during init
	Context context;

	//this object is the Android BLE connection object - it does all our actual communicating
	private BluetoothGatt gatt;

	//handlers for UI events and controller commands
	public Handler mainHandler;
	/**
	 * Receives commands such as the auto-connect request from onDeviceFound; either handler may be
	 * null, and then sendCommand or sendEvent drops the message.
	 */
	public Handler commandHandler;

	//whether the RX and status notifications have been enabled
	private boolean rxNotifyReady = false, statusNotifyReady = false;

	//time at which both notifications became ready
	private long readyTimeMillis;


	/**
	 * Private constructor is only instantiated with getInstance()
	 */
	private BleManager(){};

	/**
	 * GATT callback: handles connection state, service discovery, descriptor writes
	 * and incoming characteristic data.
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Notifications and successful reads both go through broadcastCharacteristic, which
			// routes the bytes by characteristic UUID.
			broadcastCharacteristic("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE", characteristic);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastCharacteristic("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE", characteristic);
			}
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// After connecting, services are discovered first, because chooseServiceUuids and the
			// notification setup need the discovered service list.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				try
				{
					BleManager.this.gatt.discoverServices();
				}catch(Exception e){
					e.printStackTrace();
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				if (gatt != BleManager.this.gatt) {
					return;
				}
				//disconnected event
				sendEvent(8388608, 0, 0, null);
				SoundPlayer.playDisconnectSound();
				// Releasing the GATT object here also clears connectedDevice, so a later connect
				// starts with a fresh object.
				closeGatt();
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorWrite(gatt, descriptor, status);

			if(status == BluetoothGatt.GATT_SUCCESS)
			{
				// After the RX descriptor write succeeds, the status notification is requested.
				// Chaining them keeps only one descriptor write pending at a time, since Android's
				// BluetoothGatt handles one operation at once.
				if(BleManager.activeRxUuid.equals(descriptor.getCharacteristic().getUuid()))
				{
					rxNotifyReady = true;
					enableStatusNotify();
				}

				if(BleManager.VENDOR_STATUS_UUID.equals(descriptor.getCharacteristic().getUuid()))
				{
					statusNotifyReady = true;
				}
			}

			// Checked after every descriptor write, failed ones included. If the active service
			// has no status characteristic, the call above already set statusNotifyReady, so this
			// same callback sends the connected event. A write of the disable value also completes
			// here and sets the flag.
			if(rxNotifyReady && statusNotifyReady)
			{
				// The timestamp lets the delayed fallback in onServicesDiscovered see that the
				// connected event was already sent.
				readyTimeMillis = System.currentTimeMillis();
				// Bytes received before both notifications were ready are discarded.
				notifyBuffer.clearNotifyBuffer();
				//connected event
				sendEvent(4194304, 0, 0, null);

			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				ZL.logMessage(LOG_TAG, "mBluetoothGatt = " + BleManager.this.gatt);

				// Resetting the flags and timestamp on each discovery keeps a previous
				// connection's readiness from triggering an early connected event.
				rxNotifyReady = false;
				statusNotifyReady = false;
				readyTimeMillis = 0;
				chooseServiceUuids();
				enableRxNotify();
				SoundPlayer.playConnectSound();
				//send the connected event anyway if the notifications never became ready
				final BluetoothGatt discoveredGatt = gatt;
				if (mainHandler != null) mainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The check runs 10 s after discovery. If readiness came at some time t in
						// that window, the difference is at most about 10 s, below 20 s, so no
						// second event is sent. If readiness never came and the same link is still
						// open, readyTimeMillis is still 0, the difference is the whole current
						// epoch time, and the connected event is sent anyway.
						if(BleManager.this.gatt == discoveredGatt && (System.currentTimeMillis()-readyTimeMillis > 20*1000)) {
							sendEvent(4194304, 0, 0, null);
						}
					}
				}, 10*1000);
			} else {
				ZL.logMessage(LOG_TAG, "onServicesDiscovered received: " + status);
			}
		}

	};

	/**
	 * Callback for BLE scanning. Each result is handed to onDeviceFound() through BackgroundExecutor.execute().
	 */
	BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device,

							 final int rssi, final byte[] scanRecord) {
			// The scan callback only hands off the work; compatibility checks and list updates run
			// in the task given to BackgroundExecutor.execute.
			BackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					onDeviceFound(device, rssi, scanRecord);
				}
			});

		}
	};

	private void setNotifyEnabled(BluetoothGattCharacteristic characteristic, boolean enable)
	{
		// Enables local delivery, then writes the enable or disable value into every descriptor of
		// the characteristic. Each writeDescriptor leads to an onDescriptorWrite callback.
		gatt.setCharacteristicNotification(characteristic, enable);
		List<BluetoothGattDescriptor> descriptorList = characteristic.getDescriptors();
		if (descriptorList != null) {
			for (BluetoothGattDescriptor descriptor : descriptorList) {
				if (!BleManager.CLIENT_CONFIG_DESCRIPTOR_UUID.equals(descriptor.getUuid())) {
					continue;
				}
				descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(descriptor);
			}
		}
	}

	private void chooseServiceUuids()
	{
		// The vendor service is checked first, so a device exposing both services uses the vendor
		// UUIDs. If neither is present, the static values from the previous choice (initially the
		// vendor ones) stay.
		if(gatt.getService(BleManager.VENDOR_SERVICE_UUID) != null)
		{
			BleManager.activeServiceUuid = BleManager.VENDOR_SERVICE_UUID;
			BleManager.activeTxUuid = BleManager.VENDOR_TX_UUID;
			BleManager.activeRxUuid = BleManager.VENDOR_RX_UUID;
		} else if(gatt.getService(BleManager.NORDIC_UART_SERVICE_UUID) != null)
		{
			BleManager.activeServiceUuid = BleManager.NORDIC_UART_SERVICE_UUID;
			BleManager.activeTxUuid = BleManager.NORDIC_UART_TX_UUID;
			BleManager.activeRxUuid = BleManager.NORDIC_UART_RX_UUID;
		}
	}

	/**
	 * Adds or updates a scanned device if it is compatible.
	 * @param device
	 * @param rssi
	 * @param scanRecord
	 */
	private void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord){

		// A device is compatible if its name passes isSupportedDevice; otherwise its advertised
		// records are searched for the known service UUID hex strings.
		boolean isCompatibleBoard = false;
		if(isSupportedDevice(device))
		{
			isCompatibleBoard = true;
		}else{
			AdRecordStore adStore = new AdRecordStore(AdRecordParser.parseRecords(scanRecord));
			Collection<AdRecord> records = adStore.getRecordsAsCollection();

			for(AdRecord adRecord : records)
			{
				int recordType = adRecord.getType();
				byte[] data = adRecord.getData();
				String adRecordHex = StringUtils2.toHexString(data);

				// For example, a record with recordType 3 whose data hex is "f0ff" matches
				// ADVERT_SHORT_UUID_HEX, because both sides are upper-cased before comparing.
				if(adRecordHex != null && recordType == 7)
				{
					if (StringUtils2.isStringEqual(adRecordHex.toUpperCase(), BleManager.ADVERT_SERVICE_UUID_HEX.toUpperCase())) {
						isCompatibleBoard = true;
						break;
					}
				}else if(adRecordHex != null && recordType == 3)
				{
					if (StringUtils2.isStringEqual(adRecordHex.toUpperCase(), BleManager.ADVERT_SHORT_UUID_HEX.toUpperCase())) {
						isCompatibleBoard = true;
						break;
					}
				}
			}
		}

		// Incompatible devices are dropped silently and never enter devices.
		if(isCompatibleBoard == false)
		{
			return;
		}

		// Duplicates are matched by address. The existing entry gets the fresh rssi and scan
		// record and no list-changed event is sent; the loop does not break, so every entry with
		// that address is updated.
		boolean noDuplicate = true;
		for(BleDevice d : devices)
		{
			if(StringUtils2.isStringEqual(d.device.getAddress(), device.getAddress()))
			{
				noDuplicate = false;
				d.rssi = rssi;
				d.scanRecord = scanRecord;
			}
		}

		// Only a newly added device triggers the list event. It triggers auto-connect only when
		// nothing is connected and its name passes isPlusDevice.
		if(noDuplicate) {
			BleDevice d = new BleDevice();
			d.device = device;
			d.rssi = rssi;
			d.scanRecord = scanRecord;
			devices.add(d);
			//device list changed event
			sendEvent(1048576, 0, 0, null);

			//is this a plus device, if so send connect
			if(connectedDevice == null && isPlusDevice(device))
			{
				//auto-connect command
				sendCommand(-1610612736, 0, 0, d);
			}

		}
	}

	/**
	 * Handles data received on the RX and status characteristics.
	 * @param action
	 * @param characteristic
	 */
	private void broadcastCharacteristic(final String action,
												final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);

		// RX bytes are appended through addBuffer; null or empty values are skipped.
		if (BleManager.activeRxUuid.equals(characteristic.getUuid())) {
			intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", characteristic.getValue());

			//add buffer to our memory buffer
			byte[] readData = characteristic.getValue();
			if(readData != null && readData.length > 0)
			{
				notifyBuffer.addBuffer(readData);
			}
		}

		//handle status update
		if(BleManager.VENDOR_STATUS_UUID.equals(characteristic.getUuid()))
		{
			// Status bytes go to addBufferNotify, but the status event is sent even when the value
			// is null or empty, with readData as obj.
			byte[] readData = characteristic.getValue();
			if(readData != null && readData.length > 0) {
				notifyBuffer.addBufferNotify(readData);
			}
			//status data event
			sendEvent(-1879047937, 0, 0, readData);
		}

	}

	/**
	 * Fetches the singleton instance of BleManager.
	 * @return
	 */
	public static BleManager getInstance()
	{
		// Created on the first call and returned on every later one.
		if(BleManager.instance == null)
		{
			BleManager.instance = new BleManager();
		}

		return BleManager.instance;
	}


	/**
	 * Builds advertise settings on Lollipop and newer; the result is not used.
	 */
	private void buildAdvertiseSettings()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			new AdvertiseSettings.Builder()
					.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
					.setConnectable(true)
					.setTimeout(0)
					.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
					.build();
		}
	}

	/**
	 * Send controller command with arguments.
	 * @param what
	 * @param arg1
	 * @param arg2
	 * @param obj
	 */
	protected void sendCommand(int what, int arg1, int arg2, Object obj)
	{
		// Without a command handler the command is dropped. Exceptions while sending are
		// swallowed, so the caller gets no signal either way.
		if(commandHandler == null) {
			return;
		}

		try {
			Message m = new Message();
			m.what = what;
			m.arg1 = arg1;
			m.arg2 = arg2;
			m.obj = obj;
			commandHandler.sendMessage(m);
		}catch(Exception e){
		}
	}

	/**
	 * Send UI event with arguments.
	 * @param what
	 * @param arg1
	 * @param arg2
	 * @param obj
	 */
	protected void sendEvent(int what, int arg1, int arg2, Object obj)
	{
		// Same rules as sendCommand: no handler or a failed send means the event is silently lost.
		if(mainHandler == null) {
			return;
		}

		try {
			Message m = new Message();
			m.what = what;
			m.arg1 = arg1;
			m.arg2 = arg2;
			m.obj = obj;
			mainHandler.sendMessage(m);
		}catch(Exception e){
		}
	}

	public void startScan()
	{
		// A plain scan reports every advertiser; filtering is left to onDeviceFound.
		startFilteredScan(false);
	}


	/**
	 * Start the BLE scan, optionally filtered by service UUIDs.
	 */
	public void startFilteredScan(boolean filter)
	{
		// Does nothing while a scan runs. Otherwise it disconnects the current link and clears
		// devices, so the list holds only this scan's results.
		if(scanning == false) {

			//disconnect from any current ones - this is a scan, not a connect
			disconnectGatt();

			//clear device scan list
			devices.clear();

			//start scanning
			if(filter)
			{
				// Only advertisers of the vendor or Nordic UART service UUIDs are reported.
				bluetoothAdapter.startLeScan(scanServiceFilter, leScanCallback);
			}else{
				bluetoothAdapter.startLeScan(leScanCallback);
			}
			scanning = true;
		}
	}

	/**
	 * Stop the current scan (if running).
	 */
	public void stopScan()
	{
		// scanning ends up false even if stopLeScan throws.
		if(scanning)
		{
			try {
				bluetoothAdapter.stopLeScan(leScanCallback);
			}catch(Exception e)
			{
				e.printStackTrace();
			}

			scanning = false;
		}

		scanning = false;
	}

	/**
	 * @return if Bluetooth LE is supported on this device, true if true
	 */
	public boolean isBleSupported()
	{
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}


	public boolean writeData(byte[] writeBuffer)
	{
		// Returns false when there is no link, when the active service or TX characteristic is
		// missing, or on an exception. Otherwise it returns writeCharacteristic's result, which
		// says whether the write was started, not whether the device received it.
		if(gatt == null)
		{
			return false;
		}

		try {
			BluetoothGattService service = gatt.getService(BleManager.activeServiceUuid);
			if (service == null) {
				return false;
			}

			BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleManager.activeTxUuid);
			if (characteristic == null) {
				return false;
			}

			characteristic.setValue(writeBuffer);

			boolean status = gatt.writeCharacteristic(characteristic);
			ZL.logMessage(LOG_TAG, "write TXchar - status=" + status);
			return status;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Close the BLE gatt connection.
	 */
	public void closeGatt()
	{
		// connectedDevice is cleared even when there is no GATT object to close.
		connectedDevice = null;
		if (gatt == null)
		{
			return;
		}

		ZL.logMessage(LOG_TAG, "mBluetoothGatt closed");
		try
		{
			gatt.close();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		gatt = null;
	}

	public void release()
	{
		// Stops scanning, requests a disconnect, then closes the GATT object and drops the
		// reference.
		stopScan();
		disconnectGatt();
		closeGatt();
	}

	public boolean connect(BleDevice bleDevice)
	{
		// Precondition: init succeeded. The device is re-obtained from the adapter by address, so
		// the BleDevice holds the adapter's object.
		bleDevice.device = bluetoothAdapter.getRemoteDevice(bleDevice.device.getAddress());

		if(bleDevice.device == null)
		{
			return false;
		}

		// autoConnect is false, so this is a direct connection attempt; progress arrives in
		// gattCallback.
		closeGatt();
		gatt = bleDevice.device.connectGatt(context, false, gattCallback);
		if(gatt == null)
		{
			connectedDevice = null;
			return false;
		}

		// connectedDevice is set as soon as connectGatt returns, before the link is up, so
		// isConnectedTo reports true from here on.
		connectedDevice = bleDevice;



		return true;

	}

	/**
	 * Disconnect the current BLE Gatt connection (but do not close).
	 */
	public void disconnectGatt()
	{
		connectedDevice = null;

		// The GATT object is kept, so the disconnect callback can still arrive and run closeGatt.
		if (bluetoothAdapter == null || gatt == null) {
			return;
		}

		try
		{
			gatt.disconnect();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void enableRxNotify()
	{
		// Uses the active UUIDs, so it must follow chooseServiceUuids. If the service or RX
		// characteristic is missing it returns quietly, rxNotifyReady stays false, and only the
		// delayed fallback sends the connected event.
		if(gatt == null)
		{
			return;
		}

		try
		{
			BluetoothGattService service = gatt.getService(BleManager.activeServiceUuid);
			if (service == null) {
				return;
			}
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleManager.activeRxUuid);
			if (characteristic == null) {
				return;
			}

			setNotifyEnabled(characteristic, true);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void enableStatusNotify()
	{
		if(gatt == null)
		{
			return;
		}

		try
		{
			BluetoothGattService service = gatt.getService(BleManager.activeServiceUuid);
			if (service == null) {
				return;
			}

			// The status characteristic is looked up under the active service. If it is absent, as
			// when the active service lacks it, there is nothing to wait for.
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleManager.VENDOR_STATUS_UUID);

			if(characteristic != null) {
				// For example, a connected device that is not a plus device, with notifyByDefault
				// false, gets the disable value written. With no connected device, notifyByDefault
				// alone decides.
				boolean success = true;
				if (connectedDevice != null) {
					if (isPlusDevice(connectedDevice.device)
							|| notifyByDefault == true) {
						success = true;
					} else {
						success = false;
					}
				}else
				{
					success = notifyByDefault;
				}
				setNotifyEnabled(characteristic, success);
			}else
			{
				//no status characteristic, nothing to wait for
				statusNotifyReady = true;
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Initialize our BLE manager. Send the app context in to be used
	 * during init, get all required references to Android BLE systems.
	 * @param context
	 * @return
	 */
	public boolean init(Context context)
	{
		//track our app context
		this.context = context;

		//give the serial reader a reference to this manager
		notifyBuffer.bleManager = BleManager.instance;

		//if we dont support BLE, dont bother making a Bluetooth adapter
		if (!isBleSupported()) {
			// Without the BLE feature, bluetoothAdapter stays null.
			return false;
		}

		// For API level 18 and above, get a reference to BluetoothAdapter through
		// BluetoothManager.
		if (bluetoothManager == null) {
			// The manager is fetched once, but the adapter is fetched again on every init call.
			bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				ZL.logMessage(LOG_TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			ZL.logMessage(LOG_TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		buildAdvertiseSettings();

		return true;
	}

	public boolean isConnectedTo(BleDevice device)
	{
		// Devices are compared by address; the result is false when nothing is connected.
		if(connectedDevice == null)
		{
			return false;
		}

		return StringUtils2.isStringEqual(device.device.getAddress(), connectedDevice.device.getAddress());
	}


	/**
	 * @return if Bluetooth is currently enabled on this device, true if true
	 */
	public boolean isBluetoothEnabled()
	{
		// Returns false before a successful init.
		if(bluetoothAdapter != null)
		{
			return bluetoothAdapter.isEnabled();
		}
		return false;
	}

	/**
	 * @param device
	 * @return if the supplied device's name marks it as a plus device, false if false
	 */
	public boolean isPlusDevice(BluetoothDevice device)
	{
		if(device == null)
			return false;

		String deviceName = device.getName();
		if(deviceName != null) {
			// The match ignores case because both strings are upper-cased. Any name containing the
			// upper-cased marker also contains "HZM", so every plus device passes
			// isSupportedDevice too.
			return deviceName.toUpperCase().contains("HZMl".toUpperCase());
		}else{
			return false;
		}
	}

	/**
	 * @param device
	 * @return if the supplied device's name marks it as a supported device, false if false
	 */
	public boolean isSupportedDevice(BluetoothDevice device)
	{
		if(device == null)
			return false;

		String deviceName = device.getName();
		if(deviceName != null) {
			// A device with a null name counts as unsupported here, but it can still qualify in
			// onDeviceFound through its advertised UUIDs.
			return deviceName.toUpperCase().contains("HZM".toUpperCase());
		}else{
			return false;
		}
	}
}
