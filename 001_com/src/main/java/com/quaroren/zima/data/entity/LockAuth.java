/*
 * Mutable lock authorization record: lock id and number, mac, operator id, an int authType, two
 * auth values with matching Stamp strings, an int state and three int counters. The counters use
 * boxed Integer accessors, while the other fields use matching primitive or String types. mac and
 * the two Stamp fields have no accessors and are left out of toString.
 */
package com.quaroren.zima.data.entity;

/**
 * 锁授权操作
 *
 */
public class LockAuth {
    public String lockId;
    public String lockNo;
    public String mac;
    public String operId;
    public int authType;
    public String authValue1;
    /**
     * Reachable only as public fields; toString does not print them.
     */
    public String authValue1Stamp;
    public String authValue2;
    public String authValue2Stamp;
    public int state;

    /**
     * The field is a primitive int, so it is boxed on return and is never null; it reads 0 when
     * unset.
     */
    public Integer getTimes() {
        return times;
    }

    /**
     * Auto-unboxes its argument, so passing null throws NullPointerException; setTimesFlag and
     * setOperTimes behave the same way.
     */
    public void setTimes(Integer times) {
        this.times = times;
    }

    public Integer getTimesFlag() {
        return timesFlag;
    }

    public void setTimesFlag(Integer timesFlag) {
        this.timesFlag = timesFlag;
    }
    public Integer getOperTimes() {
        return operTimes;
    }

    /**
     * The parameter is named times, but it writes operTimes, not the times field.
     */
    public void setOperTimes(Integer times) {
        this.operTimes = times;
    }
    //总次数
    public int times;
    /**
     * operTimes and timesFlag are primitive ints that start at 0.
     */
    public int operTimes;
    public int timesFlag;

    public int getAuthType() {
        return authType;
    }

    public String getAuthValue1() {
        return authValue1;
    }

    public String getAuthValue2() {
        return authValue2;
    }

    public String getLockId() {
        return lockId;
    }

    public String getLockNo() {
        return lockNo;
    }

    public String getOperId() {
        return operId;
    }

    public int getState() {
        return state;
    }

    public void setAuthType(int authType) {
        this.authType = authType;
    }

    public void setAuthValue1(String authValue1) {
        this.authValue1 = authValue1;
    }

    public void setAuthValue2(String authValue2) {
        this.authValue2 = authValue2;
    }

    public void setLockId(String lockId) {
        this.lockId = lockId;
    }

    public void setLockNo(String lockNo) {
        this.lockNo = lockNo;
    }

    public void setOperId(String operId) {
        this.operId = operId;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Prints the three counters as numbers and the strings in quotes; mac and the Stamp fields are
     * omitted.
     */
    @Override
    public String toString() {
        return "LockAuth{" +
                "lockId='" + lockId + '\'' +
                ", lockNo='" + lockNo + '\'' +
                ", operId='" + operId + '\'' +
                ", authType=" + authType +
                ", authValue1='" + authValue1 + '\'' +
                ", authValue2='" + authValue2 + '\'' +
                ", state=" + state +
                ", times=" + times +
                ", operTimes=" + operTimes +
                ", timesFlag=" + timesFlag +
                '}';
    }
}
