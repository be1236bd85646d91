/*
 * Public-field record tying a lock id, NKey and worker id to start and end Timestamps. Nothing
 * here checks that start precedes end or that either value is non-null.
 */
package com.quaroren.zima.data.entity;

import java.sql.Timestamp;

public class KeyAuthInterval {
    public String lockId;
    public String NKey;
    public int workerId;
    public Timestamp start;
    public Timestamp end;

    @Override
    public String toString() {
        return "KeyAuthInterval{" +
                "lockId='" + lockId + '\'' +
                ", NKey='" + NKey + '\'' +
                ", workerId=" + workerId +
                ", start=" + start +
                ", end=" + end +
                '}';
    }
}
