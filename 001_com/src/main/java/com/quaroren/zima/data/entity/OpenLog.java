/*
 * Public-field record of one lock opening, with its times kept as Strings.
 */
package com.quaroren.zima.data.entity;

public class OpenLog {
    public String lockId;
    public String lockNo;
    public String operId;
    public String operTime;
    public int state;
    public String uploadTime;
}
