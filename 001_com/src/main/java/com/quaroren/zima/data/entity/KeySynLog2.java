/*
 * Key sync log record with the same private fields and accessors as KeySynLog, plus a short state
 * code. toString prints every field, state included.
 */
package com.quaroren.zima.data.entity;

import java.sql.Timestamp;

/**
 * 钥匙同步日志实体
 *
 */
public class KeySynLog2 {
    /**
     * Boxed, so getId returns null until an id is assigned.
     */
    private Integer id;
    private String companyNo;
    private String operatorNo;
    private String keyNo;
    private String keyId;
    /**
     * Nothing here checks that beforeTime precedes afterTime or that either is set.
     */
    private Timestamp beforeTime;
    private Timestamp afterTime;
    private String keyModal;
    private String keyVer;
    /**
     * Primitive short, so state reads 0 when it has never been set and can never be null.
     */
    private short state;

    /**
     * Returns the stored Timestamp itself, so changing it through setTime alters this record; the
     * same holds for getBeforeTime and for both setters.
     */
    public Timestamp getAfterTime() {
        return afterTime;
    }

    public Timestamp getBeforeTime() {
        return beforeTime;
    }

    public String getCompanyNo() {
        return companyNo;
    }

    public Integer getId() {
        return id;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getKeyModal() {
        return keyModal;
    }

    public String getKeyNo() {
        return keyNo;
    }

    public String getKeyVer() {
        return keyVer;
    }

    public String getOperatorNo() {
        return operatorNo;
    }

    public void setAfterTime(Timestamp afterTime) {
        this.afterTime = afterTime;
    }

    public void setBeforeTime(Timestamp beforeTime) {
        this.beforeTime = beforeTime;
    }

    public void setCompanyNo(String companyNo) {
        this.companyNo = companyNo;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public void setKeyModal(String keyModal) {
        this.keyModal = keyModal;
    }

    public void setKeyNo(String keyNo) {
        this.keyNo = keyNo;
    }

    public void setKeyVer(String keyVer) {
        this.keyVer = keyVer;
    }

    public void setOperatorNo(String operatorNo) {
        this.operatorNo = operatorNo;
    }

    public short getState() {
        return state;
    }

    public void setState(short state) {
        this.state = state;
    }

    /**
     * Unset strings print as 'null' inside quotes, and state prints as a bare number, for example
     * state=0 when it was never set.
     */
    @Override
    public String toString() {
        return "KeySynLog2{" +
                "id=" + id +
                ", companyNo='" + companyNo + '\'' +
                ", operatorNo='" + operatorNo + '\'' +
                ", keyNo='" + keyNo + '\'' +
                ", keyId='" + keyId + '\'' +
                ", beforeTime=" + beforeTime +
                ", afterTime=" + afterTime +
                ", keyModal='" + keyModal + '\'' +
                ", keyVer='" + keyVer + '\'' +
                ", state=" + state +
                '}';
    }
}
