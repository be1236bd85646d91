/*
 * One link from a lock id to a key id with a boxed Integer state. LockMap unboxes that state when
 * it compares it with 0.
 */
package com.quaroren.zima.data.entity;

public class LockKey {
    public String lockId;
    public String keyId;
    public Integer state;

    public String getKeyId() {
        return keyId;
    }

    public String getLockId() {
        return lockId;
    }

    public Integer getState() {
        return state;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public void setLockId(String lockId) {
        this.lockId = lockId;
    }

    public void setState(Integer state) {
        this.state = state;
    }
}
