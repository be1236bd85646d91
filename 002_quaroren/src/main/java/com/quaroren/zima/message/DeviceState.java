/*
 * Plain mutable holder of one device's state bytes, starting at mode 1 with everything else zero
 * or false. The three checks each require ready together with type 3, status 4, or both.
 */
package com.quaroren.zima.message;

public class DeviceState {
    public byte mode;
    public byte level;
    public byte type;
    public byte status;
    public boolean ready;

    public DeviceState() {
        mode = 0x01;
        level = 0x00;
        type = 0;
        status = 0;
        ready = false;
    }

    public void setType(byte value) {
        type = value;
    }

    public void setReady(boolean value) {
        ready = value;
    }

    public void setStatus(byte value) {
        status = value;
    }

    public boolean isFullyReady() {
        return type == 3 && status == 0x04 && ready;
    }

    public boolean isTypeReady() {
        return type == 3 && ready;
    }

    public boolean isStatusReady() {
        return status == 0x04 && ready;
    }
}
