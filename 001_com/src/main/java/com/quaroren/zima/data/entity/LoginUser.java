/*
 * Remembers one logged-in user: the login phone and pas, the time the entry was stored, operator
 * identity and company, plus a public key and url. It is a plain bean of private fields with
 * matching getters and setters and no checks, so values pass through unchanged.
 */
package com.quaroren.zima.data.entity;

import java.sql.Timestamp;

/**
 * 记住登录人实体类
 */

public class LoginUser {

    /**
     * type and operatorId are primitive ints and read 0 until set, unlike the String fields, which
     * read null.
     */
    private int type;
    private String phone;
    private String pas;
    private Timestamp time;
    private String operatorName;
    private String companyNo;
    private int operatorId;
    private String operatorNo;

    /**
     * pubKey and url sit apart from the other fields and are left out of toString.
     */
    private String pubKey;
    private String url;

    public String getCompanyNo() {
        return companyNo;
    }

    public int getOperatorId() {
        return operatorId;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public String getOperatorNo() {
        return operatorNo;
    }

    public String getPas() {
        return pas;
    }

    public String getPhone() {
        return phone;
    }

    public String getPubKey() {
        return pubKey;
    }

    public Timestamp getTime() {
        return time;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public void setCompanyNo(String companyNo) {
        this.companyNo = companyNo;
    }

    public void setOperatorId(int operatorId) {
        this.operatorId = operatorId;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public void setOperatorNo(String operatorNo) {
        this.operatorNo = operatorNo;
    }

    public void setPas(String pas) {
        this.pas = pas;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPubKey(String pubKey) {
        this.pubKey = pubKey;
    }

    public void setTime(Timestamp time) {
        this.time = time;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        // Prints type through operatorNo in declaration order, quoting the String values.
        return "LoginUser{" +
                "type=" + type +
                ", phone='" + phone + '\'' +
                ", pas='" + pas + '\'' +
                ", time=" + time +
                ", operatorName='" + operatorName + '\'' +
                ", companyNo='" + companyNo + '\'' +
                ", operatorId=" + operatorId +
                ", operatorNo='" + operatorNo + '\'' +
                '}';
    }
}
