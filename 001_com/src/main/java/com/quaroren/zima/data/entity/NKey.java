/*
 * Describes one key grant for a lock: the lock and its NKey value, the device and uid, the
 * address, the applying and owning companies, the validity window and the user. An instance is
 * either created empty by the no-argument constructor and filled through setters, or created
 * complete by the eleven-argument constructor.
 */
package com.quaroren.zima.data.entity;

import java.sql.Timestamp;

/**
 * 锁Nkey管理类
 */

public class NKey {

    private String lockId;
    private String lockNKey;
    private String deviceNo;
    private String uid;
    private String address;
    private String applyCompany;
    private String company;
    /**
     * startTime and endTime bound the window, but nothing here checks that either is set or that
     * startTime comes before endTime.
     */
    private Timestamp startTime;
    private Timestamp endTime;
    private String userName;
    private String userNo;

    /**
     * Leaves every field null, for callers that fill values one by one through the setters.
     */
    public NKey() {
    }

    /**
     * Arguments follow field declaration order, and nine of them are Strings, so swapping two
     * adjacent String arguments still compiles and silently stores values in the wrong fields.
     */
    public NKey(String lockId, String lockNKey, String deviceNo, String uid, String address, String applyCompany, String company, Timestamp startTime, Timestamp endTime, String userName, String userNo) {
        this.lockId = lockId;
        this.lockNKey = lockNKey;
        this.deviceNo = deviceNo;
        this.uid = uid;
        this.address = address;
        this.applyCompany = applyCompany;
        this.company = company;
        this.startTime = startTime;
        this.endTime = endTime;
        this.userName = userName;
        this.userNo = userNo;
    }

    public String getAddress() {
        return address;
    }

    public String getApplyCompany() {
        return applyCompany;
    }

    public String getCompany() {
        return company;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public Timestamp getEndTime() {
        return endTime;
    }

    public String getLockId() {
        return lockId;
    }

    public String getLockNKey() {
        return lockNKey;
    }

    public Timestamp getStartTime() {
        return startTime;
    }

    public String getUid() {
        return uid;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserNo() {
        return userNo;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setApplyCompany(String applyCompany) {
        this.applyCompany = applyCompany;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public void setEndTime(Timestamp endTime) {
        this.endTime = endTime;
    }

    public void setLockId(String lockId) {
        this.lockId = lockId;
    }

    public void setLockNKey(String lockNKey) {
        this.lockNKey = lockNKey;
    }

    public void setStartTime(Timestamp startTime) {
        this.startTime = startTime;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserNo(String userNo) {
        this.userNo = userNo;
    }

    @Override
    public String toString() {
        // Lists all eleven fields in declaration order, with String values quoted and timestamps
        // printed by Timestamp.toString.
        return "NKey{" +
                "lockId='" + lockId + '\'' +
                ", lockNKey='" + lockNKey + '\'' +
                ", deviceNo='" + deviceNo + '\'' +
                ", uid='" + uid + '\'' +
                ", address='" + address + '\'' +
                ", applyCompany='" + applyCompany + '\'' +
                ", company='" + company + '\'' +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", userName='" + userName + '\'' +
                ", userNo='" + userNo + '\'' +
                '}';
    }
}
