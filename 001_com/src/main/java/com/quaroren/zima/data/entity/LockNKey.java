/*
 * Pairs a lock id with its lockNKey string through public fields and plain accessors. toString
 * prints both values, quoted.
 */
package com.quaroren.zima.data.entity;

/**
 * 锁的NKey密钥
 *
 */
public class LockNKey {
    public String lockNKey;
    public String lockId;

    public String getLockId() {
        return lockId;
    }

    public String getLockNKey() {
        return lockNKey;
    }

    public void setLockId(String lockId) {
        this.lockId = lockId;
    }

    public void setLockNKey(String lockNKey) {
        this.lockNKey = lockNKey;
    }

    /**
     * An unset field prints as 'null' inside its quotes.
     */
    @Override
    public String toString() {
        return "LockNKey{" +
                "lockId='" + lockId + '\'' +
                ", lockNKey='" + lockNKey + '\'' +
                '}';
    }
}
