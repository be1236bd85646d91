/*
 * Mutable key record holding a boxed Integer id and company number, key number, key name and key
 * id strings. The fields are public and also have plain getters and setters. toString quotes each
 * string field.
 */
package com.quaroren.zima.data.entity;

/**
 * 钥匙实体
 *
 */
public class Keys  {
    /**
     * Boxed, so getId returns null until an id is assigned.
     */
    public Integer id;
    public String companyNo;
    public String keyNo;
    public String keyName;
    public String keyId;

    public String getCompanyNo() {
        return companyNo;
    }

    public Integer getId() {
        return id;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getKeyName() {
        return keyName;
    }

    public String getKeyNo() {
        return keyNo;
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

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public void setKeyNo(String keyNo) {
        this.keyNo = keyNo;
    }

    /**
     * An unset string field prints as 'null' inside its quotes, for example keyName='null'.
     */
    @Override
    public String toString() {
        return "Keys{" +
                "id=" + id +
                ", companyNo='" + companyNo + '\'' +
                ", keyNo='" + keyNo + '\'' +
                ", keyName='" + keyName + '\'' +
                ", keyId='" + keyId + '\'' +
                '}';
    }
}
