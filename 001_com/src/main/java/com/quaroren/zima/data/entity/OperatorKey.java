/*
 * Links an operator in one company to a key, which is identified by its key number and the key's
 * own company number. The fields are public and also have getters and setters, so both paths read
 * and write the same storage.
 */
package com.quaroren.zima.data.entity;

/**
 * @Description 用户钥匙中间表
 */
public class OperatorKey {

    /**
     * id is an Integer and stays null until assigned.
     */
    public Integer id;

    public String companyNo;

    public String operatorNo;

    /**
     * 钥匙编号
     */
    public String keyNo;

    /**
     * 钥匙单位编号
     */
    public String keyComNo;

    public String getCompanyNo() {
        return companyNo;
    }

    public Integer getId() {
        return id;
    }

    public String getKeyComNo() {
        return keyComNo;
    }

    public String getKeyNo() {
        return keyNo;
    }

    public String getOperatorNo() {
        return operatorNo;
    }

    public void setCompanyNo(String companyNo) {
        this.companyNo = companyNo;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setKeyComNo(String keyComNo) {
        this.keyComNo = keyComNo;
    }

    public void setKeyNo(String keyNo) {
        this.keyNo = keyNo;
    }

    public void setOperatorNo(String operatorNo) {
        this.operatorNo = operatorNo;
    }

    @Override
    public String toString() {
        // Prints all five fields in declaration order, quoting the Strings.
        return "OperatorKey{" +
                "id=" + id +
                ", companyNo='" + companyNo + '\'' +
                ", operatorNo='" + operatorNo + '\'' +
                ", keyNo='" + keyNo + '\'' +
                ", keyComNo='" + keyComNo + '\'' +
                '}';
    }
}
