/*
 * Pairs a Device with a checked flag, so a list can record which devices are ticked without
 * changing Device itself; the default constructor leaves device null and checked false.
 */
package com.quaroren.zima.data.entity;

public class Device2 {

    private Device device;
    private boolean checked;

    public Device2() {

    }

    public Device2(Device device, boolean checked) {
        this.device = device;
        this.checked = checked;
    }

    public Device getDevice() {
        return device;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    @Override
    public String toString() {
        return "Device2{" +
                "device=" + device +
                ", checked=" + checked +
                '}';
    }
}
