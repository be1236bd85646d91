/*
 * Wraps an Android scan result (device, signal strength, raw scan record) and works out a display
 * name for it. getName prefers the name the system reports and otherwise falls back to decodeName,
 * which splits scanRecord into length-prefixed records with decodeRawData. isBleLock then tests
 * that name against a fixed prefix.
 */
package com.quaroren.zima.data.entity;

import android.bluetooth.BluetoothDevice;

import com.quaroren.zima.util.StringUtils2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BleDevice {
    public BluetoothDevice device;
    public int rssi;
    public byte[] scanRecord;

    /**
     * Each record is a length byte followed by that many bytes; for example {2,a,b,1,c} gives
     * [a,b] and [c]. A zero length yields an empty record and advances one byte. When a length
     * runs past the end of the array, parsing stops and the earlier records are kept.
     */
    private List<byte[]> decodeRawData(byte[] rawdata) {
        List<byte[]> datas = new ArrayList<>();

        if (rawdata == null) {
            return datas;
        }

        int index = 0;
        while (index < rawdata.length) {
            // length byte is read as unsigned
            int size = rawdata[index] & 0xFF;
            if (size > rawdata.length - index - 1) {
                break;
            }
            byte[] info = new byte[size];
            System.arraycopy(rawdata, index + 1, info, 0, info.length);
            datas.add(info);
            index += (size + 1);
        }

        return datas;
    }

    public String decodeName() {
        String name = "";

        List<byte[]> dataList = decodeRawData(scanRecord);

        for (byte[] data : dataList) {
            // A record shorter than two bytes has nothing after its leading byte, so it cannot
            // hold a name and is skipped.
            if (data == null || data.length <= 1) {
                continue;
            } else if (data[0] == 0x09) {
                byte[] nameByte = new byte[data.length - 1];
                System.arraycopy(data, 1, nameByte, 0, nameByte.length);
                try {
                    name = new String(nameByte, "UTF-8");
                } catch (Exception e2) {}

                // Stops at the first record with a leading 0x09 even if decoding threw, in which
                // case the name stays empty.
                break;
            }

        }

        return name;
    }

    public String getName() {
        String name = "";

        if (device == null) {
            return name;
        }

        if (StringUtils2.isEmpty(device.getName())) {
            try {
                name = decodeName();
            } catch (Exception e) {
                name = "";
            }
        } else {
            name = device.getName();
        }

        return name;
    }

    public boolean isBleLock() {
        String name = getName();

        // Returns false for any name StringUtils2.isEmpty rejects, so startsWith is reached only
        // for a non-empty name.
        if (StringUtils2.isEmpty(name)) {
            return false;
        } else {
            return name.startsWith("HZMl");
        }
    }

    @Override
    public String toString() {
        return "BleDevice{" +
                "device=" + device +
                ", rssi=" + rssi +
                ", scanRecord=" + Arrays.toString(scanRecord) +
                '}';
    }
}
