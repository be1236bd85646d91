/*
 * Stores one push token registered for an operator in a company, together with the device uuid,
 * device type and upload time. It uses private fields with plain accessors and has no toString and
 * no checks.
 */
package com.quaroren.zima.data.entity;

import java.sql.Timestamp;

/**
 * 用户推送token实体类
 */

public class PushToken {
    /**
     * All fields are reference types, so id and deviceType stay null until set, and unboxing them
     * without a check throws.
     */
    private Integer id;
    private String companyNo;
    private String operatorNo;
    /**
     * token is stored as given, and nothing here ties it to deviceUuid or deviceType.
     */
    private String token;
    private String deviceUuid;//设备编号
    private Integer deviceType;//设备类型 0:GCM;1:JPM
    private Timestamp uploadTime;

    public String getCompanyNo() {
        return companyNo;
    }

    public Integer getDeviceType() {
        return deviceType;
    }

    public String getDeviceUuid() {
        return deviceUuid;
    }

    public Integer getId() {
        return id;
    }

    public String getOperatorNo() {
        return operatorNo;
    }

    public String getToken() {
        return token;
    }

    public Timestamp getUploadTime() {
        return uploadTime;
    }

    public void setCompanyNo(String companyNo) {
        this.companyNo = companyNo;
    }

    public void setDeviceType(Integer deviceType) {
        this.deviceType = deviceType;
    }

    public void setDeviceUuid(String deviceUuid) {
        this.deviceUuid = deviceUuid;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setOperatorNo(String operatorNo) {
        this.operatorNo = operatorNo;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUploadTime(Timestamp uploadTime) {
        this.uploadTime = uploadTime;
    }
}
