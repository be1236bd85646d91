/*
 * Public-field log record with a key id, Timestamp, worker id and two int type codes. toString
 * prints every field except mainType.
 */
package com.quaroren.zima.data.entity;

import java.sql.Timestamp;

public class LockOperLog {
    public String keyId;
    public Timestamp operTime;
    public int workerId;
    public int operType;
    public int mainType;

    @Override
    public String toString() {
        return "KeyOperLog{" +
                "keyId='" + keyId + '\'' +
                ", operTime=" + operTime +
                ", workerId=" + workerId +
                ", operType=" + operType +
                '}';
    }
}
