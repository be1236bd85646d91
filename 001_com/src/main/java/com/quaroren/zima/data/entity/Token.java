/*
 * Holds a token string tied to an operator number, with an Integer device type and an int upload
 * marker that starts at 0.
 */
package com.quaroren.zima.data.entity;

public class Token {
    private String operatorNo;
    private String token;
    private Integer deviceType;
    // 是否已经上传
    private int isUpload;

    /**
     * Unboxes the Integer field, so calling it before setDeviceType throws a NullPointerException.
     */
    public int getDeviceType() {
        return deviceType;
    }

    public int getIsUpload() {
        return isUpload;
    }

    public String getOperatorNo() {
        return operatorNo;
    }

    public String getToken() {
        return token;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setIsUpload(int upload) {
        isUpload = upload;
    }

    public void setOperatorNo(String operatorNo) {
        this.operatorNo = operatorNo;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
