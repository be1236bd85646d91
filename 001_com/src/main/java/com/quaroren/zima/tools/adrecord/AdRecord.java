package com.quaroren.zima.tools.adrecord;

/**
 * One advertising-data record of a BLE scan response: its length byte, its type byte and its data.
 */
public class AdRecord {
    private final int length;
    private final int type;
    private final byte[] data;

    public AdRecord(int length, int type, byte[] data) {
        this.length = length;
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }
}
