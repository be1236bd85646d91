/*
 * Device firmware update of one key or lock: built by ZimaApplication.checkVersionOnline from the
 * linked device, filled by UpdateChecker.checkVersionName (verInfo, fileSize, newVersion from the
 * "getver.do" JSON), posted as what -1879048187, downloaded by HttpDownloader.fetchUpdateData
 * (zimaret/zimalength/zimasum headers and the body) and written to the device in 128-byte chunks
 * by app.UploadWorker (key) and app.ChunkWorker (lock).
 */
package com.quaroren.zima.util;

public class ApkUpdateInfo {
	/** Current firmware version of the device, "%02X.%02X"; sent as oldVer. */
	public String version;
	/** Device id, sent as id. */
	public String deviceId;
	/** Device name shown in the update dialog; the dialog falls back to deviceId when empty. */
	public String deviceName;
	/** Device model, sent as modal. */
	public String model;
	/** 0 = key, 1 = lock. */
	public int type;

	/** From the version check: release notes, file size and the newest firmware version. */
	public String verInfo;
	public String fileSize;
	public String newVersion;

	/** True when the version check answered with a usable newVer. */
	public boolean available = false;
	/** True when newVersion is greater than version. */
	public boolean needUpdate = false;
	/** True when the check was asked for by the user, so its outcome is reported. */
	public boolean force = false;

	/** zimaret header of the firmware download ("0" = ok). */
	public String zimaRet;
	/** zimasum header of the firmware download, handed to the device with the length at the end. */
	public String checksum;
	/** Firmware image. */
	public byte[] data;
	/** Last 128-byte chunk written to the device; 0 when no update is pending. */
	public int chunkIndex = 0;
}
