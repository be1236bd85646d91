package com.quaroren.zima.util.ble;

/**
 * The serial-style link to a key or lock that the device protocol and the native CommUtils read and
 * write through (BleSerialReader over BLE).
 */
public interface DeviceConnection {
    void close();

    int getBufferNotify(byte[] data);

    int readBuffer(byte[] data, int length, int timeoutMillis);

    int writeBuffer(byte[] data, int length, int timeoutMillis);
}
