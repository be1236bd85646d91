/*
 * Holds a new NKey value for one lock together with the time it was recorded, using plain getters
 * and setters with no checks.
 */
package com.quaroren.zima.data.entity;

import java.sql.Timestamp;

/**
 * 锁新Nkey管理类
 */

public class NewNKey {

    private String lockId;
    private String newNKey;
    private Timestamp time;

    public String getLockId() {
        return lockId;
    }

    public String getNewNKey() {
        return newNKey;
    }

    public Timestamp getTime() {
        return time;
    }

    public void setLockId(String lockId) {
        this.lockId = lockId;
    }

    public void setNewNKey(String newNKey) {
        this.newNKey = newNKey;
    }

    public void setTime(Timestamp time) {
        this.time = time;
    }

    @Override
    public String toString() {
        // Prints all three fields and quotes the two Strings.
        return "NewNKey{" +
                "lockId='" + lockId + '\'' +
                ", newNKey='" + newNKey + '\'' +
                ", time=" + time +
                '}';
    }
}
