/*
 * Device firmware update request and answer: ZimaApplication fills the device's current version,
 * name and serial number (and the channel) and hands it to UpdateChecker2.checkDownloadInfo, which
 * adds the newest version, its size and notes from the update server and posts it as what
 * -1879048187; UpdateManager shows it and NetworkUtil.downloadFile fills the firmware bytes, its
 * check sum and the server's error code; DeviceManager.uploadFile writes the bytes to the key block
 * by block from index on.
 */
package com.quaroren.zima.util;

public class DownloadResult {
    public String deviceId;
    public String deviceName;
    public String serialNumber;
    /** 0 = wired key, 1 = BLE lock. */
    public int channel;
    public int retry;

    /** Version on the device, e.g. "01.02". */
    public String oldVersion;
    /** Newest version on the update server. */
    public String newVersion;
    public String fileSize;
    public String verInfo;
    /** True when the check answered with a non-empty newest version. */
    public boolean valid = false;
    /** True when newVersion is greater than oldVersion. */
    public boolean needUpdate = false;
    /** True when the check was asked for by the user, so its outcome is shown. */
    public boolean forced = false;

    /** The server's answer code (header zimaret), "0" when the file follows. */
    public String errorCode;
    /** Check sum of the file (header zimasum), sent to the device after the last block. */
    public String checkSum;
    public byte[] data;
    /** Next block to write to the device. */
    public int index;
    /** 0 while no update runs. */
    public int status;
}
