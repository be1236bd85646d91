/*
 * Plain mutable record of one lock operation: which lock and key, who operated it, when it
 * happened and when it was uploaded, its type, state and reason, plus optional position and
 * battery readings. It has no logic beyond accessors and a text dump, so every value is whatever
 * the caller last set.
 */
package com.quaroren.zima.data.entity;

import java.sql.Timestamp;

/**
 * 开门日志实体类
 */

public class LogInfo {

    private String lockId;
    private String lockNo;
    private String operatorNo;
    /**
     * operTime and uploadTime are separate timestamps, and nothing here keeps them in any order.
     */
    private Timestamp operTime;
    private short operType;
    private String reason;
    private short state;
    /**
     * The primitive fields operatorId, openType, operType and state read 0 until set, so a stored
     * 0 cannot be told apart from an unset value.
     */
    private int operatorId;
    private int openType;
    private Timestamp uploadTime;
    private String keyId;
    /**
     * lng, lat, alt and battery are wrapper types and stay null when no reading was recorded, so
     * unboxing them without a null check throws.
     */
    private Double lng;
    private Double lat;
    private Double alt;
    private Integer battery;

    public Double getAlt() {
        return alt;
    }

    public Integer getBattery() {
        return battery;
    }

    public String getKeyId() {
        return keyId;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    public String getLockId() {
        return lockId;
    }

    public String getLockNo() {
        return lockNo;
    }

    public int getOpenType() {
        return openType;
    }

    public Timestamp getOperTime() {
        return operTime;
    }

    public short getOperType() {
        return operType;
    }

    public int getOperatorId() {
        return operatorId;
    }

    public String getOperatorNo() {
        return operatorNo;
    }

    public String getReason() {
        return reason;
    }

    public short getState() {
        return state;
    }

    public Timestamp getUploadTime() {
        return uploadTime;
    }

    public void setAlt(Double alt) {
        this.alt = alt;
    }

    public void setBattery(Integer battery) {
        this.battery = battery;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public void setLockId(String lockId) {
        this.lockId = lockId;
    }

    public void setLockNo(String lockNo) {
        this.lockNo = lockNo;
    }

    public void setOpenType(int openType) {
        this.openType = openType;
    }

    public void setOperTime(Timestamp operTime) {
        this.operTime = operTime;
    }

    public void setOperType(short operType) {
        this.operType = operType;
    }

    public void setOperatorId(int operatorId) {
        this.operatorId = operatorId;
    }

    public void setOperatorNo(String operatorNo) {
        this.operatorNo = operatorNo;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setState(short state) {
        this.state = state;
    }

    public void setUploadTime(Timestamp uploadTime) {
        this.uploadTime = uploadTime;
    }

    @Override
    public String toString() {
        // Dumps every field up to keyId in declaration order; lng, lat, alt and battery are not
        // included, so a change to location or battery alone does not alter this text.
        return "LogInfo{" +
                "lockId='" + lockId + '\'' +
                ", lockNo='" + lockNo + '\'' +
                ", operatorNo='" + operatorNo + '\'' +
                ", operTime=" + operTime +
                ", operType=" + operType +
                ", reason='" + reason + '\'' +
                ", state=" + state +
                ", operatorId=" + operatorId +
                ", openType=" + openType +
                ", uploadTime=" + uploadTime +
                ", keyId='" + keyId + '\'' +
                '}';
    }
}
