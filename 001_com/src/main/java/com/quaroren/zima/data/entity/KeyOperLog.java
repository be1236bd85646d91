/*
 * Public-field log record with a lock id, Timestamp, worker id and two int type codes. toString
 * prints every field except mainType.
 */
package com.quaroren.zima.data.entity;

import java.sql.Timestamp;

public class KeyOperLog {
    public String lockId;
    public Timestamp operTime;
    public int workerId;
    public int operType;
    public int mainType;

    @Override
    public String toString() {
        return "KeyOperLog{" +
                "lockId='" + lockId + '\'' +
                ", operTime=" + operTime +
                ", workerId=" + workerId +
                ", operType=" + operType +
                '}';
    }
}
