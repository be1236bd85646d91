/*
 * Holds one operator account: identity numbers, company, name, type, credentials, contact details,
 * status codes, vendor, password update time and state, phone serial, plus a list of function
 * permissions and a public key. Private fields go through getters and setters, while funcList and
 * pubKey are public fields with no accessors, so callers read and write those two directly.
 * Nothing validates any value.
 */
package com.quaroren.zima.data.entity;

import java.sql.Timestamp;
import java.util.List;

/**
 * 用户实体类
 */

public class Operator {
    private String operatorNo;
    private String companyNo;
    private String operatorName;
    /**
     * type, sex, state and pwdState are Short wrappers that stay null until set, so unboxing them
     * needs a null check first; operatorId is the only primitive and reads 0 when unset.
     */
    private Short type;
    private String pwd;
    private String phone;
    private String idno;
    private String passport;
    private Short sex;
    private Short state;
    private int operatorId;
    private String vendor;
    private String email;
    /**
     * pwdUptime and pwdState are stored independently, and nothing here keeps them consistent with
     * each other.
     */
    private Timestamp pwdUptime;
    private Short pwdState;
    private String phoneSerial;
    private String vendorName;

    /**
     * funcList may be null or hold any number of OperFuncAuth entries; it is a plain reference, so
     * every holder of this Operator shares the same list object.
     */
    public List<OperFuncAuth> funcList;
    /**
     * pubKey has no getter or setter, unlike the private fields, and does not appear in toString.
     */
    public String pubKey;

    public String getCompanyNo() {
        return companyNo;
    }

    public String getEmail() {
        return email;
    }

    public String getIdno() {
        return idno;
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

    public String getPassport() {
        return passport;
    }

    public String getPhone() {
        return phone;
    }

    public String getPhoneSerial() {
        return phoneSerial;
    }


    public String getPwd() {
        return pwd;
    }

    public Short getPwdState() {
        return pwdState;
    }

    public Timestamp getPwdUptime() {
        return pwdUptime;
    }

    public Short getSex() {
        return sex;
    }

    public Short getState() {
        return state;
    }

    public Short getType() {
        return type;
    }

    public String getVendor() {
        return vendor;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setCompanyNo(String companyNo) {
        this.companyNo = companyNo;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setIdno(String idno) {
        this.idno = idno;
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

    public void setPassport(String passport) {
        this.passport = passport;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPhoneSerial(String phoneSerial) {
        this.phoneSerial = phoneSerial;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setPwdState(Short pwdState) {
        this.pwdState = pwdState;
    }

    public void setPwdUptime(Timestamp pwdUptime) {
        this.pwdUptime = pwdUptime;
    }

    public void setSex(Short sex) {
        this.sex = sex;
    }

    public void setState(Short state) {
        this.state = state;
    }

    public void setType(Short type) {
        this.type = type;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }


    @Override
    public String toString() {
        // Prints the first thirteen fields, from operatorNo through email; pwdUptime, pwdState,
        // phoneSerial, vendorName, funcList and pubKey are left out.
        return "Operator{" +
                "operatorNo='" + operatorNo + '\'' +
                ", companyNo='" + companyNo + '\'' +
                ", operatorName='" + operatorName + '\'' +
                ", type=" + type +
                ", pwd='" + pwd + '\'' +
                ", phone='" + phone + '\'' +
                ", idno='" + idno + '\'' +
                ", passport='" + passport + '\'' +
                ", sex=" + sex +
                ", state=" + state +
                ", operatorId=" + operatorId +
                ", vendor='" + vendor + '\'' +
                ", email='" + email + '\'' +
                '}';
    }
}
