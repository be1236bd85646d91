/*
 * Records one failed lock operation: who tried it, on which device and key, when it happened and
 * when it was uploaded, the app-side category and reason, the failure code and detail reported by
 * the device, and the opening mode. It is a plain bean of private fields with getters and setters
 * and no checks.
 */
package com.quaroren.zima.data.entity;

import java.sql.Timestamp;

/**
 *
 * 门锁操作失败日志
 */

public class OperFailLog {
    /**
     * Every field is a reference type, so each reads null until set, and unboxing id, operType,
     * failtype or mainType without a null check throws.
     */
    private Integer    id;
    private String     operatorNo;
    private String     deviceNo;
    private String     deviceId;
    private String     keyId;	//钥匙id
    private Timestamp operTime;    //操作时间
    /**
     * uploadTime is kept separate from operTime, and nothing here relates or orders the two.
     */
    private Timestamp uploadTime;	//上传时间    inset->now
    /**
     * operType and failtype are independent codes: the first is the app-side category and the
     * second is the device-reported result, and each is stored as given.
     */
    private Short operType;	//操作类型    0：密码可开  1：通讯未连接  2：蓝牙连接失败   3：RF连接失败
    /**
     * operReason and remark are free text with no length or content checks here.
     */
    private String operReason; //操作原因
    private String remark; //失败原因备注
    private Short failtype; //设备端失败原因  00蓝牙连接成功//FD蓝牙连接失败// FE 蓝牙关闭//01：数据长度不符合协议//02：开锁失败//03：数据解密错误//04：关锁错误//05：更新KEY错误//06：ENDDATA错误//07：累计失败次数达到次要求失败原因
    private String faildetail; //设备端失败备注
    private Short mainType;//主动开锁，协同开锁，紧急开锁

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public String getFaildetail() {
        return faildetail;
    }

    public Short getFailtype() {
        return failtype;
    }

    public Integer getId() {
        return id;
    }

    public String getKeyId() {
        return keyId;
    }

    public Short getMainType() {
        return mainType;
    }

    public String getOperReason() {
        return operReason;
    }

    public Timestamp getOperTime() {
        return operTime;
    }

    public Short getOperType() {
        return operType;
    }

    public String getOperatorNo() {
        return operatorNo;
    }

    public String getRemark() {
        return remark;
    }

    public Timestamp getUploadTime() {
        return uploadTime;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public void setFaildetail(String faildetail) {
        this.faildetail = faildetail;
    }

    public void setFailtype(Short failtype) {
        this.failtype = failtype;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public void setMainType(Short mainType) {
        this.mainType = mainType;
    }

    public void setOperReason(String operReason) {
        this.operReason = operReason;
    }

    public void setOperTime(Timestamp operTime) {
        this.operTime = operTime;
    }

    public void setOperType(Short operType) {
        this.operType = operType;
    }

    public void setOperatorNo(String operatorNo) {
        this.operatorNo = operatorNo;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setUploadTime(Timestamp uploadTime) {
        this.uploadTime = uploadTime;
    }

    @Override
    public String toString() {
        // Prints every field except mainType in declaration order, so a change to mainType alone
        // does not alter this text.
        return "OperFailLog{" +
                "id=" + id +
                ", operatorNo='" + operatorNo + '\'' +
                ", deviceNo='" + deviceNo + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", keyId='" + keyId + '\'' +
                ", operTime=" + operTime +
                ", uploadTime=" + uploadTime +
                ", operType=" + operType +
                ", operReason='" + operReason + '\'' +
                ", remark='" + remark + '\'' +
                ", failtype=" + failtype +
                ", faildetail='" + faildetail + '\'' +
                '}';
    }
}
