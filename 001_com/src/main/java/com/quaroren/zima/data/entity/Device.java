/*
 * Describes a device by number, id, company and station numbers, name and an Integer type, with
 * getters and setters that store values unchanged.
 */
package com.quaroren.zima.data.entity;

public class Device {

    private String deviceNo;
    private String companyNo;
    private String stationNo;
    private String devicename;
    private String deviceId;
    /**
     * Boxed, so it starts as null; unboxing it to an int before setDeviceType runs throws
     * NullPointerException.
     */
    private Integer deviceType;

    public Device() {

    }


    /**
     * Watch the argument order: deviceId comes second, right after deviceNo, which is not the
     * order in which the fields are declared. deviceType is not set here and stays null.
     */
    public Device(String deviceNo, String deviceId, String companyNo, String stationNo, String devicename) {
        this.deviceNo = deviceNo;
        this.deviceId = deviceId;
        this.companyNo = companyNo;
        this.stationNo = stationNo;
        this.devicename = devicename;
    }

    public String getCompanyNo() {
        return companyNo;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public Integer getDeviceType() {
        return deviceType;
    }

    public String getDevicename() {
        return devicename;
    }

    public String getStationNo() {
        return stationNo;
    }

    public void setCompanyNo(String companyNo) {
        this.companyNo = companyNo;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public void setDeviceType(Integer deviceType) {
        this.deviceType = deviceType;
    }

    public void setDevicename(String devicename) {
        this.devicename = devicename;
    }

    public void setStationNo(String stationNo) {
        this.stationNo = stationNo;
    }


    /**
     * Prints the five string fields and leaves out deviceType.
     */
    @Override
    public String toString() {
        return "Device{" +
                "deviceNo='" + deviceNo + '\'' +
                ", companyNo='" + companyNo + '\'' +
                ", stationNo='" + stationNo + '\'' +
                ", devicename='" + devicename + '\'' +
                ", deviceId='" + deviceId + '\'' +
                '}';
    }
}
