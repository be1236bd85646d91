/*
 * Mutable lock record made of string identifiers, mkey, remark and name, plus an int cap. LockMap
 * pairs one LockData with its list of LockKey links. The fields are public and also have plain
 * getters and setters.
 */
package com.quaroren.zima.data.entity;

/**
 * 锁数据
 *
 */
public class LockData {
    public String uniqueId;
    public String mkey;
    public String remark;
    public String lockId;
    /**
     * Primitive, so cap reads 0 when it has never been set.
     */
    public int cap;
    public String lockName;

    public int getCap() {
        return cap;
    }

    public String getLockId() {
        return lockId;
    }

    public String getLockName() {
        return lockName;
    }

    public String getMkey() {
        return mkey;
    }

    public String getRemark() {
        return remark;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setCap(int cap) {
        this.cap = cap;
    }

    public void setLockId(String lockId) {
        this.lockId = lockId;
    }

    public void setLockName(String lockName) {
        this.lockName = lockName;
    }

    public void setMkey(String mkey) {
        this.mkey = mkey;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }
}
